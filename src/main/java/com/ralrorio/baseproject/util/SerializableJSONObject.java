package com.ralrorio.baseproject.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A JSONObject that can be kept in a Bundle or an Intent.
 */
public class SerializableJSONObject extends JSONObject implements Serializable {
    public SerializableJSONObject(String json) throws JSONException {
        super(json);
    }
}
