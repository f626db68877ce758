package com.pelrimex.sdk.etc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's configuration values, in memory.
 */
public class ConfigUtil {

    private static final ConfigUtil INSTANCE = new ConfigUtil();
    private final Map<String, Object> values = new HashMap<>();

    public static ConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The value of the key, or the default when it has none. */
    public Object get(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }
}
