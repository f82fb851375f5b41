/*
 * Declares what each data source must provide: open a node with filter, order and limit, load data
 * from a stream, read a value by path, write, add and delete records, hand records to receivers,
 * and save.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;

import com.ralrorio.baseproject.app.Event;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;

/**
 * A data source opened under an id such as "@database.NAME". Each opened node keeps its keys and
 * receivers in a NodeReference.
 */
public abstract class DataBase {

    public String id;
    public String source;
    /**
     * 0 = not open, 1 = opening, 2 = ready.
     */
    public int status = 0;
    public HashMap<String, NodeReference> nodeReferences = new HashMap<>();

    public DataBase(String id, String source) {
        this.id = id;
        this.source = source;
    }

    /**
     * onFinish may be null: Event passes itself so that prepareNextFunction resumes its waiting
     * step, while DatabaseManager opens with null.
     */
    public abstract void open(String id, Object filter, JSONObject order, Object limit, Context context, Event onFinish);

    public abstract void setData(InputStream is);

    public abstract Object get(String[] path);

    public abstract void set(String id, Object eValue, Context context, PropertyManager.ListenerRegistration listenerRegistration);

    public abstract void readDocument(String id, Class objectClass, DataObjectReceiver dataObjectReceiver, String objectReceiverKey);

    public abstract void add(Object eWhat, String nodeId, String collection, Context context, PropertyManager.ListenerRegistration listenerRegistration);

    public abstract void delete(String id);

    public abstract void save();

    protected abstract void resetKeys(NodeReference nodeReference);
}
