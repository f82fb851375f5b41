package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.util.SerializableJSONObject;
import com.ralrorio.baseproject.util.Util;

import java.util.HashMap;

/**
 * Keeps one JsonDataBase per id ("@database.NAME" or "@firebase.NAME"), made on first use with the
 * source that the asset databases.json gives for NAME, and opened at once.
 */
public class DatabaseManager {

    static HashMap<String, DataBase> dataBases = new HashMap<>();

    /**
     * The database that a key such as "@database.sc_notes.n1.title" names; null when databases.json
     * has no source for it.
     */
    public static DataBase getDataBase(String key, Context context) {
        String[] path = key.split("\\.");
        String id = path[0] + "." + path[1];
        DataBase dataBase = dataBases.get(id);
        if (dataBase == null) {
            SerializableJSONObject sources = Util.openJSON(context, "databases.json");
            String source = sources != null ? sources.optString(path[1], null) : null;
            if (source == null)
                return null;
            dataBase = new JsonDataBase(id, source);
            dataBases.put(id, dataBase);
            dataBase.open(id, null, null, null, context, null);
        }
        return dataBase;
    }

    public static void getText(String source, Context context, DatabaseListener listener) {
        DataBase dataBase = getDataBase(source, context);
        Object value = dataBase != null ? dataBase.get(source.split("\\.")) : null;
        if (value != null)
            listener.onDataRead(value);
        else
            listener.onDataFailed();
    }

    public interface DatabaseListener {
        public void onDataRead(Object object);
        public void onDataFailed();
    }
}
