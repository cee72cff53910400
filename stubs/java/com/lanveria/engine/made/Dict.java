/*
 * Stand-in for the Lua engine's Dict: named tables of values that Java and Lua both read and
 * write. Here it is kept in memory.
 */
package com.lanveria.engine.made;

import java.util.HashMap;
import java.util.Map;

public class Dict {
    private static final Map<String, Map<String, Object>> TABLES = new HashMap<String, Map<String, Object>>();

    private static synchronized void set(String table, String key, Object value) {
        Map<String, Object> values = TABLES.get(table);
        if (values == null) {
            values = new HashMap<String, Object>();
            TABLES.put(table, values);
        }
        values.put(key, value);
    }

    private static synchronized Object get(String table, String key) {
        Map<String, Object> values = TABLES.get(table);
        return values == null ? null : values.get(key);
    }

    /** A copy of the table, empty when it was never written. */
    public static synchronized Map<String, Object> copyOf(String table) {
        Map<String, Object> values = TABLES.get(table);
        return values == null ? new HashMap<String, Object>() : new HashMap<String, Object>(values);
    }

    public static void setInt(String table, String key, int value) {
        set(table, key, value);
    }

    public static void setString(String table, String key, String value) {
        set(table, key, value);
    }

    /** null when the key was never set. */
    public static String getString(String table, String key) {
        Object value = get(table, key);
        return value == null ? null : value.toString();
    }

    /** 0 when the key was never set. */
    public static int getInt(String table, String key) {
        Object value = get(table, key);
        return value instanceof Integer ? (Integer) value : 0;
    }
}
