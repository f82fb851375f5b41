/*
 * STAND-IN for Cloud Firestore, which no package registry here serves. Documents are read from
 * the local file localPath/firestore.json instead of a server.
 */
package com.ralrorio.baseproject.app.firebase;

import com.ralrorio.baseproject.app.content.Content;
import com.ralrorio.baseproject.util.Util;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

public class FirestoreManager {

    static JSONObject store;

    /**
     * Reads localPath/firestore.json; an empty store when it is missing or unreadable.
     */
    public static void prepare() {
        store = new JSONObject();
        try {
            File file = new File(CustomApplication.instance.localPath + "/firestore.json");
            if (file.exists())
                store = new JSONObject(new String(Util.readFile(new FileInputStream(file)), "UTF-8"));
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Hands the value at the "/"-separated path to the content: a URL to loadFromURL, anything else
     * to loadFromAsset. A missing value hands nothing.
     */
    public static void read(Content content, String path) {
        Object value = store;
        for (String part : path.split("/")) {
            if (!(value instanceof JSONObject))
                return;
            value = ((JSONObject) value).opt(part);
        }
        if (value == null)
            return;
        if (value.toString().startsWith("http"))
            content.loadFromURL(value.toString());
        else
            content.loadFromAsset(value.toString());
    }
}
