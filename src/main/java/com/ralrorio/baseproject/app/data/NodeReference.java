package com.ralrorio.baseproject.app.data;

import com.ralrorio.baseproject.app.Event;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One opened node of a DataBase: the keys that pass its filter, in its order and within its limit,
 * and the receivers that are told of its records.
 */
public class NodeReference {

    public String id;
    public ArrayList<Object> keys = new ArrayList<>();
    public Object filter;
    public Object order;
    public Object limit;
    public Event openEvent;
    public HashMap<String, DataObjectReceiverRegistry> dataReceivers = new HashMap<>();

    public NodeReference(String id) {
        this.id = id;
    }

    /**
     * One receiver per key: a later one under the same key replaces the earlier.
     */
    public void addDataReceiver(String key, DataObjectReceiverRegistry registry) {
        dataReceivers.put(key, registry);
    }
}
