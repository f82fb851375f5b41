package com.ralrorio.baseproject.util;

import org.json.JSONObject;

public class JsonUtil {

    /**
     * The field as text, or the fallback when the field is missing or null.
     */
    public static String optString(JSONObject json, String key, String fallback) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL)
            return fallback;
        return value.toString();
    }
}
