package com.ralrorio.baseproject.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrorio.baseproject.gui.fragments.BaseFragment;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;
import com.metta.elsecretodelaleydeatraccion.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Resolves the keys that name values:
 * "@property.NAME" a value kept in memory; "@cookie.NAME" one kept in SharedPreferences;
 * "@database.DB.PATH" and "@firebase.DB.PATH" one in the JsonDataBase of that id;
 * "@element.ELEMENT.PROP" a property of the fragment on screen. A part in parentheses is resolved
 * first, e.g. "@database.sc_notes.(@property.note).title". Any other text is a literal.
 */
public class PropertyManager {

    static HashMap<String, Object> properties = new HashMap<>();
    static HashMap<String, ListenerRegistration> listeners = new HashMap<>();

    /**
     * The value now; null when a @ key has none, and the text itself for a literal.
     */
    public static Object get(String key) {
        if (key == null)
            return null;
        key = resolveKey(key);
        if (key.startsWith("@property."))
            return properties.get(key.substring(10));
        if (key.startsWith("@cookie."))
            return cookies().getString(key.substring(8), null);
        if (key.startsWith("@database.") || key.startsWith("@firebase.")) {
            DataBase dataBase = DatabaseManager.getDataBase(key, CustomApplication.instance);
            return dataBase != null ? dataBase.get(key.split("\\.")) : null;
        }
        if (key.startsWith("@element.")) {
            BaseFragment fragment = currentFragment();
            return fragment != null ? fragment.getElementProperty(key.substring(9)) : null;
        }
        return key;
    }

    public static void get(String key, Context context, PropertyListener listener, String id) {
        listener.onPropertyReady(id, get(key));
    }

    /**
     * Gives the query with its parenthesised parts resolved, without reading its value.
     */
    public static void getKey(String query, Context context, PropertyListener listener, String id) {
        listener.onPropertyReady(id, resolveKey(query));
    }

    /**
     * Stores the value and tells the key's listeners. A database key is written through its
     * DataBase, which tells them itself once the value is written.
     */
    public static void set(String key, Object value) {
        ListenerRegistration registration = listeners.get(key);
        String resolved = resolveKey(key);
        if (resolved.startsWith("@database.") || resolved.startsWith("@firebase.")) {
            DataBase dataBase = DatabaseManager.getDataBase(resolved, CustomApplication.instance);
            if (dataBase != null)
                dataBase.set(resolved, value, CustomApplication.instance, registration);
            return;
        }
        if (resolved.startsWith("@property."))
            properties.put(resolved.substring(10), value);
        else if (resolved.startsWith("@cookie."))
            cookies().edit().putString(resolved.substring(8), value != null ? value.toString() : null).apply();
        else if (resolved.startsWith("@element.")) {
            BaseFragment fragment = currentFragment();
            if (fragment != null)
                fragment.setElementProperty(resolved.substring(9), String.valueOf(value));
        }
        if (registration != null)
            registration.notify(value);
    }

    public static void addPropertyListener(String key, PropertyListener listener, String id) {
        ListenerRegistration registration = listeners.get(key);
        if (registration == null) {
            registration = new ListenerRegistration();
            listeners.put(key, registration);
        }
        registration.listeners.put(id, listener);
    }

    public static void removeListener(String key, String id) {
        ListenerRegistration registration = listeners.get(key);
        if (registration != null)
            registration.listeners.remove(id);
    }

    /**
     * Replaces each innermost "(…)" with the value of the key it holds, until none is left.
     */
    private static String resolveKey(String key) {
        int close;
        while ((close = key.indexOf(')')) >= 0) {
            int open = key.lastIndexOf('(', close);
            if (open < 0)
                break;
            key = key.substring(0, open) + get(key.substring(open + 1, close)) + key.substring(close + 1);
        }
        return key;
    }

    private static SharedPreferences cookies() {
        return CustomApplication.instance.getSharedPreferences("cookies", Context.MODE_PRIVATE);
    }

    private static BaseFragment currentFragment() {
        MainActivity activity = CustomApplication.instance.currentActivity;
        return activity != null ? activity.currentFragment : null;
    }

    public interface PropertyListener {
        public void onPropertyReady(String id, Object value);
    }

    /**
     * The listeners of one key, by id.
     */
    public static class ListenerRegistration {
        HashMap<String, PropertyListener> listeners = new HashMap<>();

        public void notify(Object value) {
            // A copy, as a listener may add or remove listeners while it is told.
            for (Map.Entry<String, PropertyListener> entry : new ArrayList<>(listeners.entrySet()))
                entry.getValue().onPropertyReady(entry.getKey(), value);
        }
    }
}
