package com.ralrorio.baseproject.app.data;

/**
 * A receiver with the class its records are handed over as: JSONObject, or a DataObject subclass.
 */
public class DataObjectReceiverRegistry {

    public Class objectClass;
    public DataObjectReceiver receiver;

    public DataObjectReceiverRegistry(Class objectClass, DataObjectReceiver receiver) {
        this.objectClass = objectClass;
        this.receiver = receiver;
    }
}
