/*
 * Resolves each setting from JVM system properties first, then the loaded properties, then the
 * caller's default.
 */
package com.valsanor.common.configuration;

import java.util.Properties;

public class ConfigurationMgr {

    private final Properties properties;

    public ConfigurationMgr(Properties properties) {
        this.properties = properties;
    }

    public String getString(String key, String defaultValue) {
        return System.getProperty(key, properties.getProperty(key, defaultValue));
    }
}
