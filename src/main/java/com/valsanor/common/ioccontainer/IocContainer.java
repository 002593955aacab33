/*
 * Single-instance registry keyed by exact class: a later put replaces the earlier instance, and
 * get returns null for an unregistered type.
 */
package com.valsanor.common.ioccontainer;

import java.util.HashMap;
import java.util.Map;

public class IocContainer {

    private final Map<Class<?>, Object> instances = new HashMap<>();

    public <T> void put(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public <T> T get(Class<T> type) {
        return type.cast(instances.get(type));
    }
}
