/*
 * Receives a record by key when it arrives or changes, or is deleted.
 */
package com.ralrorio.baseproject.app.data;

public interface DataObjectReceiver {
    public void onDataObjectReceived(String key, Object object);
    public void onDataObjectDeleted(String key);
}
