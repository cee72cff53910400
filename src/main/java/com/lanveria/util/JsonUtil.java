package com.lanveria.util;

import org.json.JSONObject;

import java.util.Map;

/**
 * JSON object built from a map or key by key; toString() gives the JSON text.
 */
public class JsonUtil extends JSONObject {
    public JsonUtil() {
    }

    public JsonUtil(Map map) {
        super(map);
    }
}
