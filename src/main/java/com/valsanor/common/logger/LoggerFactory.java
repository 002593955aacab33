/*
 * Creates a Logger around the SLF4J logger for the given class.
 */
package com.valsanor.common.logger;

public class LoggerFactory {

    public Logger getLogger(Class<?> type) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(type));
    }
}
