/*
 * Keeps a whole JSON document, a root object or array, in memory and serves reads, writes, adds
 * and deletes on dotted ids whose first two segments name the database itself. The first open
 * loads the document from an http source through OkHttp, falling back to a copy cached under the
 * MD5 of the URL, or from a local file or bundled asset; later opens reuse it. Each opened id has
 * a NodeReference whose keys list is built by a pipeline: refreshFilter (property lookups, then
 * filterReady), refreshOrder, limit, then notifyReceivers and the node's open event. Changes are
 * written back to disk by save, and registered receivers are told of adds, sets and deletes.
 */
package com.ralrorio.baseproject.app.data;

import android.content.Context;
import android.location.Location;

import com.ralrorio.baseproject.app.Event;
import com.ralrorio.baseproject.util.JsonUtil;
import com.ralrorio.baseproject.util.ObjectUtil;
import com.ralrorio.baseproject.util.Util;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ids are dot-separated: the first two segments name this database, and each later segment steps
 * into the document, as a field name of an object or as a position word or index of an array.
 */
public class JsonDataBase extends DataBase {

    /**
     * The id split on dots. Methods below take or build their own path arrays, which shadow this
     * field.
     */
    String[] path;
    /**
     * Root of the document, a JSONObject or a JSONArray. setData replaces it on each load and
     * keeps the old value when the text is neither; replaceNode and delete replace it whole for a
     * two-segment id.
     */
    Object data;
    /**
     * Replies still awaited while a filter is being resolved. It is one counter for the whole
     * instance: refreshFilter sets it from countConditions, each replaceProperty reply takes one
     * off, and filterReady runs when it reaches zero.
     */
    int nConditions;
    /**
     * The limit, filter and order given to the latest open. The pipeline reads the copies kept on
     * each NodeReference instead.
     */
    Object limit;
    Object filter;
    JSONObject order;

    public JsonDataBase (String id, String source) {
        super(id, source);

        path = id.split("\\.");

        // For a local source, makes each directory of its relative path under the app's data
        // folder, parent first, as mkdir creates one level only; the last part is the file name
        // and is skipped. For "a/b/c.json" it makes data/a, then data/a/b, so save can later write
        // data/a/b/c.json.
        if (!source.startsWith("http")) {
            String[] parts = source.split("/");
            String sPath = "";
            for (int i = 0; i < parts.length-1; i++) {
                sPath += parts[i];
                File dir = new File(CustomApplication.instance.localPath + "/data/" + sPath);
                if (!dir.exists()) dir.mkdir();
                sPath += "/";
            }
        }
    }

    /**
     * Stores the node's filter, order, limit and finish event on its NodeReference, made on the
     * first open of that id, then either reruns the pipeline for it or starts the single load of
     * the source. The finish event is called when the pipeline gets through limit.
     */
    @Override
    public void open(String id, Object filter, JSONObject order, Object limit, Context context, Event onFinish) {

        this.order = order;
        this.limit = limit;
        this.filter = filter;

        NodeReference nodeReference = nodeReferences.get(id);
        if (nodeReference==null) {
            nodeReference = new NodeReference(id);
            nodeReferences.put(id, nodeReference);
        }

        // The pipeline reads these fields, not the arguments, so a later open of the same id
        // replaces the earlier settings.
        nodeReference.filter = filter;
        nodeReference.order  = order;
        nodeReference.limit  = limit;
        nodeReference.openEvent = onFinish;

        // status: 0 = not open, 1 = opening, 2 = ready
        if (status==2) {
            // With the document already loaded, the node's keys are rebuilt now.
            refreshFilter(nodeReference, context);
        }

        // Only the first open reads the source; every later call returns here. While the load
        // runs (status 1), streamReady lists this node and limit calls its event.
        if (status!=0) {
            if (status==2 && onFinish!=null) onFinish.prepareNextFunction();
            return;
        }

        // Marked before the load starts, so opens arriving while it runs only register their node.
        status = 1;

        try {
            // An http source loads asynchronously and this call returns at once; the load ends in
            // streamReady or loadFromCachedFile on OkHttp's callback thread.
            if (source.startsWith("http"))
                this.loadFromUrl(source, nodeReference, filter, order, limit, context, onFinish);
            else {
                // A file of the same relative path in the data folder, which save writes, takes
                // precedence over the bundled asset.
                File f = new File(CustomApplication.instance.localPath + "/data/" + source);
                InputStream is;
                if (f.exists())
                    is = new FileInputStream(f);
                else
                    is = context.getAssets().open(source);
                streamReady(is, nodeReference, context);
            }
        } catch (Exception e) {
            // Back to 0 so a later open tries the load again; the events of nodes waiting on this
            // load are not called here.
            status = 0;
            e.printStackTrace();
        }
    }

    /**
     * Parses the loaded stream into data and runs the filter pipeline for the node that started
     * the load before any other registered node.
     */
    public void streamReady (InputStream is, NodeReference nodeReference, Context context) {
        setData(is);
        // The nodes opened while the load ran are listed too. A copy, as their events may open more.
        ArrayList<NodeReference> others = new ArrayList<>(nodeReferences.values());
        others.remove(nodeReference);
        refreshFilter (nodeReference, context);
        for (NodeReference other : others)
            refreshFilter(other, context);
    }

    /**
     * Fetches the URL with a GET request. On a successful response the body is parsed and then
     * saved, which also refreshes the cached copy; on a network failure or a non-success status
     * the cached copy is used instead.
     */
    public void loadFromUrl (final String url,
                             final NodeReference nodeReference,
                             final Object filter, final JSONObject order, final Object limit,
                             final Context context,
                             final Event onFinish) {

        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Call call = client.newCall(request);
        // enqueue returns at once; the callbacks run on OkHttp's background thread, so
        // streamReady, the receivers and the open events are called there.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loadFromCachedFile(url, nodeReference, context);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    streamReady(response.body().byteStream(), nodeReference, context);
                    save();
                } else {
                    // The unread body is closed before falling back, releasing the connection.
                    response.close();
                    loadFromCachedFile(url, nodeReference, context);
                }
            }
        });
    }

    /**
     * Reads the copy that save wrote for this URL: save names an http source's file by the MD5 of
     * the URL, as is done here.
     */
    private void loadFromCachedFile(String url, NodeReference nodeReference, Context context) {
        String md5 = Util.md5(url);

        File f = new File(CustomApplication.instance.localPath + "/data/" + md5);
        if (f.exists()) {
            InputStream is;
            try {
                is = new FileInputStream(f);
                streamReady(is, nodeReference, context);
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Nothing was loaded: back to 0, as in open(), so a later open tries again, and the events
        // waiting on this load go on.
        status = 0;
        for (NodeReference nr : new ArrayList<>(nodeReferences.values()))
            if (nr.openEvent!=null) nr.openEvent.prepareNextFunction();
    }

    /**
     * Reads the whole stream and parses it first as a JSON object, then as an array. The bytes are
     * decoded with the platform's default charset. When neither parse succeeds, data keeps its
     * previous value, null before any load.
     */
    @Override
    public void setData (InputStream is)
    {
        byte[] b = Util.readFile(is);
        String s = new String(b);

        try {
            data = new JSONObject(s);
        }
        catch (Exception e0) {
            try {
                data = new JSONArray(s);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            e0.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public Object get (String[] path) {
        // Walks the path from its third segment and returns the value reached, or null when a step
        // fails. Object steps read a field. Array steps read a position word (first, last, random,
        // length) or an index; on the root array these go through the keys of the node named by
        // the first two segments when it has one, so they follow its filter, order and limit,
        // while deeper arrays use raw positions.
        Object oData = this.data;
        int len = path.length;
        // Needs at least two segments; a shorter path throws here, outside the try. sPath names
        // the node reached so far, but only the first array step uses its keys.
        String sPath = path[0]+"."+path[1];
        for (int i = 2; i<len; i++) {
            try {
                if (oData instanceof JSONObject) {
                    oData = ((JSONObject)oData).get(path[i]);
                }
                else if (oData instanceof JSONArray) {
                    // path[i] es el identificador que nos dice que valor tenemos que devolver en el json array
                    String where = path[i];
                    NodeReference nr = nodeReferences.get(sPath);
                    ArrayList<Object> k = nr!=null ? nr.keys : null;
                    if (i==2) {
                        if (where.equals("first")) {
                            // With node keys [4, 9, 2], first reads element 4, last element 2,
                            // length returns 3 and the index 1 reads element 9. Without a node
                            // reference, first, last, random and length use the array itself.
                            oData = ((JSONArray)oData).get(k!=null ? (int)k.get(0) : 0);
                        }
                        else if (where.equals("last")) {
                            oData = ((JSONArray)oData).get(k!=null ? (int)k.get(k.size()-1) : ((JSONArray) oData).length()-1);
                        }
                        else if (where.equals("random")) {
                            oData = ((JSONArray)oData).get(k!=null ? (int)k.get(new Random().nextInt(k.size())) : new Random().nextInt(((JSONArray) oData).length()));
                        }
                        else if (where.equals("length")) {
                            // length returns at once, ignoring any later segments.
                            return k!=null ? k.size() : ((JSONArray) oData).length();
                        }
                        else {
                            try {
                                int index = Integer.parseInt(where);
                                // An index always goes through the keys; with no node reference
                                // for this id, k is null and the lookup returns null.
                                oData = ((JSONArray) oData).get((int) k.get(index));
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                    else {
                        if (where.equals("first")) {
                            oData = ((JSONArray)oData).get(0);
                        }
                        else if (where.equals("last")) {
                            oData = ((JSONArray)oData).get(((JSONArray)oData).length()-1);
                        }
                        else if (where.equals("random")) {
                            oData = ((JSONArray)oData).get(new Random().nextInt(((JSONArray) oData).length()));
                        }
                        else if (where.equals("length")) {
                            return ((JSONArray) oData).length();
                        }
                        else {
                            try {
                                int index = Integer.parseInt(where);
                                oData = ((JSONArray) oData).get(index);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
                sPath += "."+path[i];
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return oData;
    }

    /**
     * A string that starts with { or [ is parsed and replaces the node at id through replaceNode;
     * if that fails it is stored as a plain string. Otherwise id is split into the parent's path
     * and a field, the field is put on the parent, the listener is told, and the receivers of the
     * grandparent node get the updated parent under its own key.
     */
    @Override
    public void set (String id, Object eValue, Context context, PropertyManager.ListenerRegistration listenerRegistration) {

        try {
            if (eValue instanceof String) {
                String sNode = (String) eValue;
                if ((sNode.startsWith("{") || sNode.startsWith("["))) {
                    if (replaceNode(id, sNode, listenerRegistration)) {
                        return;
                    }
                }
            }

            int index   = id.lastIndexOf('.');
            String[] path        = id.substring(0, index).split("\\.");
            String fieldId       = id.substring(index+1);


            Object vData         = get(path);

            // Only an object parent is written; for an array parent or a missing one nothing
            // changes and nothing is saved.
            if (vData instanceof JSONObject) {

                ((JSONObject)vData).put(fieldId, eValue);

                if (listenerRegistration!=null)
                    listenerRegistration.notify(eValue);

                // For "db.main.users.u1.name" the parent is db.main.users.u1 and the field is
                // name; here fieldId becomes "u1" and nodeId "db.main.users", so that node's
                // receivers get ("u1", record).
                int parentIndex = id.lastIndexOf('.', index-1);
                fieldId = id.substring(parentIndex+1, index);
                String nodeId = id.substring(0, parentIndex);

                NodeReference nodeReference = nodeReferences.get(nodeId);
                // The grandparent node must have been opened: without its NodeReference this
                // throws, the catch below prints it, and save is skipped although the value is
                // already put in memory.
                for (DataObjectReceiverRegistry lo : nodeReference.dataReceivers.values()) {
                    if (lo.objectClass==JSONObject.class) {
                        lo.receiver.onDataObjectReceived(fieldId, vData);
                    }
                    else {
                        decodeJsonToDataObject((JSONObject) vData, lo.objectClass, fieldId, lo.receiver);
                    }
                }

                save();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays every key the node currently lists, in list order, to each of its receivers. Array
     * nodes hold Integer keys and object nodes String keys, and the casts rely on this. Each
     * listed value must be a JSONObject; any other ends the replay for all remaining receivers.
     */
    public void notifyReceivers (NodeReference nodeReference) {

        if (nodeReference.dataReceivers.size()==0)
            return;

        Object vData               = get(nodeReference.id.split("\\."));
        ArrayList<Object> keys     = nodeReference.keys;
        int numKeys                = keys.size();

        try {
            Collection<DataObjectReceiverRegistry> values = nodeReference.dataReceivers.values();
            for (DataObjectReceiverRegistry dor : values) {

                DataObjectReceiver o = dor.receiver;
                Class objectClass    = dor.objectClass;

                // Receivers registered with JSONObject.class get the raw record; any other class
                // gets a DataObject built by decodeJsonToDataObject.
                if (vData instanceof JSONArray) {
                    JSONArray data = (JSONArray) vData;
                    for (int i = 0; i < numKeys; i++) {
                        Integer k = (Integer) keys.get(i);
                        if (objectClass==JSONObject.class) {
                            o.onDataObjectReceived(k.toString(), data.getJSONObject(k));
                        }
                        else {
                            decodeJsonToDataObject(data.getJSONObject(k), objectClass, k.toString(), o);
                        }
                    }
                }
                else if (vData instanceof JSONObject) {
                    JSONObject data = (JSONObject) vData;
                    for (int i = 0; i < numKeys; i++) {
                        String k = (String) keys.get(i);
                        if (objectClass==JSONObject.class) {
                            o.onDataObjectReceived(k, data.getJSONObject(k));
                        }
                        else {
                            decodeJsonToDataObject(data.getJSONObject(k), objectClass, k, o);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void readDocument(String id, Class objectClass, DataObjectReceiver dataObjectReceiver, String objectReceiverKey) {

        // Registers the receiver on the node under objectReceiverKey, so later adds, sets and
        // deletes reach it, then sends it every key the node currently lists, as notifyReceivers
        // does. The node must already have been opened; without its NodeReference the call throws
        // and the error is only printed.
        try {
            Object vData               = get(id.split("\\."));
            NodeReference nodeReference= nodeReferences.get(id);
            ArrayList<Object> keys     = nodeReference.keys;
            int numKeys                = keys.size();

            if (dataObjectReceiver!=null) {
                nodeReference.addDataReceiver(objectReceiverKey, new DataObjectReceiverRegistry(objectClass, dataObjectReceiver));
            }

            if (vData instanceof JSONArray) {
                JSONArray data = (JSONArray) vData;

                for (int i = 0; i < numKeys; i++) {
                    Integer k = (Integer) keys.get(i);
                    if (objectClass == JSONObject.class) {
                        dataObjectReceiver.onDataObjectReceived(k.toString(), data.getJSONObject(k));
                    } else {
                        decodeJsonToDataObject(data.getJSONObject(k), objectClass, k.toString(), dataObjectReceiver);
                    }
                }
            }
            else if (vData instanceof JSONObject) {
                JSONObject data = (JSONObject) vData;
                for (int i = 0; i < numKeys; i++) {
                    String k = (String) keys.get(i);
                    if (objectClass == JSONObject.class) {
                        dataObjectReceiver.onDataObjectReceived(k, data.getJSONObject(k));
                    } else {
                        decodeJsonToDataObject(data.getJSONObject(k), objectClass, k, dataObjectReceiver);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one DataObject per entry of an object whose values are objects: the entry's key
     * becomes the id, and only the fields for which has returns true are copied. The class needs
     * an accessible no-argument constructor for newInstance. Unlike decodeJsonToDataObject, an
     * "id" field does not change the delivered key.
     */
    private void decodeJsonCollection (JSONObject json, Class dataObjectClass, DataObjectReceiver dataObjectReceiver) {
        try {
            Iterator<String> itKeys = json.keys();

            while (itKeys.hasNext()) {

                String key        = itKeys.next();
                JSONObject object = json.getJSONObject(key);

                DataObject dataObject = (DataObject)dataObjectClass.newInstance();
                dataObject.id         = key;

                Iterator<String> itValues = object.keys();
                while (itValues.hasNext()) {
                    String k = itValues.next();
                    if (dataObject.has(k))
                        DataObject.set(dataObject, k, object.get(k));
                }
                dataObjectReceiver.onDataObjectReceived(key, dataObject);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a DataObject from one record: the id starts as the given key and is replaced by the
     * record's own "id" field when present, and the receiver gets that final id. For key "3" and
     * {"id":"abc","name":"x"} the receiver gets ("abc", object). Any failure is only printed and
     * nothing is delivered.
     */
    private void decodeJsonToDataObject (JSONObject json, Class dataObjectClass, String key, DataObjectReceiver dataObjectReceiver) {

        try {
            DataObject dataObject = (DataObject)dataObjectClass.newInstance();
            dataObject.id         = key;

            Iterator<String> itValues = json.keys();
            while (itValues.hasNext()) {
                String k = itValues.next();
                if (k.equals("id"))
                    dataObject.id = json.getString(k);
                else if (dataObject.has(k))
                    DataObject.set(dataObject, k, json.get(k));
            }
            dataObjectReceiver.onDataObjectReceived(dataObject.id, dataObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each field of eWhat, which must be a JSONObject, holds an expression resolved through
     * PropertyManager; the resolved values are written back into the same object, and when as many
     * replies as fields have arrived, finallyAdd stores it under nodeId in the collection. An
     * object with no fields sends no request, so nothing is added.
     */
    @Override
    public void add(final Object eWhat, String nodeId, final String collection, Context context, final PropertyManager.ListenerRegistration listenerRegistration) {
        try {
            final JSONObject oValue      = (JSONObject) eWhat;
            final Iterator<String> itValues  = oValue.keys();
            final ArrayList<String> keys     = new ArrayList<>();
            while (itValues.hasNext()) {
                keys.add(itValues.next());
            }
            final int nKeys = keys.size();

            PropertyManager.PropertyListener pl = new PropertyManager.PropertyListener() {
                int received = 0;
                @Override
                public void onPropertyReady(String name, Object value) {

                    try {
                        value = ObjectUtil.fixObjectType(value);
                        oValue.put(name, value);
                        received++;

                        // Counts replies, not distinct fields; the reply that brings the count to
                        // nKeys triggers the add.
                        if (received<nKeys)
                            return;

                        // The collection id names both the node whose keys get the new record and
                        // the path of its container.
                        NodeReference nodeReference = nodeReferences.get(collection);
                        String[] path               = collection.split("\\.");
                        Object vData                = get(path);

                        finallyAdd(oValue, vData, nodeReference, nodeId, listenerRegistration);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            for (int i=0; i<nKeys; i++) {
                String key = keys.get(i);
                // The field name goes out as the request's name and comes back as the reply's
                // name, so each resolved value lands on its own field.
                PropertyManager.get(oValue.get(key).toString(), context, pl, key);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the finished record in the container and adds its key to the node when it passes the
     * node's filter; the key goes at the end of the list, without applying the order or limit.
     * Every receiver is then told, whether or not the record passed the filter.
     */
    protected void finallyAdd (JSONObject oValue, Object vData, NodeReference nodeReference, String id, PropertyManager.ListenerRegistration listenerRegistration) {
        try {
            String k                = null;
            ArrayList<Object> keys  = nodeReference.keys;

            if (vData instanceof JSONObject) {

                // With no id given, a key is made from the MD5 of the current time in
                // milliseconds.
                if (id==null)
                    id = Util.md5(System.currentTimeMillis() + "");

                k = id;

                ((JSONObject)vData).put(id, oValue);

                // An id already present is overwritten in the container and appended to keys
                // again.
                if (nodeReference.filter!=null) {
                    if (checkCondition(oValue, (JSONObject) nodeReference.filter))
                        keys.add(id);
                }
                else {
                    keys.add(id);
                }

                if (listenerRegistration!=null)
                    listenerRegistration.notify(oValue);

                save();
            }
            else if (vData instanceof JSONArray) {

                // The new record's key is its position: with 5 elements it goes to index 5 and is
                // reported as "5".
                int l = ((JSONArray) vData).length();
                k     = ""+l;

                ((JSONArray) vData).put(oValue);
                if (nodeReference.filter==null || checkCondition(oValue, (JSONObject) nodeReference.filter))
                    keys.add(l);

                if (listenerRegistration!=null)
                    listenerRegistration.notify(oValue);

                save();
            }

            Collection<DataObjectReceiverRegistry> values = nodeReference.dataReceivers.values();
            for (DataObjectReceiverRegistry lo : values) {
                if (lo!=null) {
                    if (lo.objectClass==JSONObject.class) {
                        lo.receiver.onDataObjectReceived(k, oValue);
                    } else {
                        decodeJsonToDataObject(oValue, lo.objectClass, k, lo.receiver);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void delete(String id) {

        // Removes a key from its parent container, drops it from the node of the parent path and
        // tells that node's receivers. The data is saved afterwards even when a step failed.
        int last              = id.lastIndexOf('.');
        String sParent        = id.substring(0, last);
        String[] path         = sParent.split("\\.");

        // A two-segment id refers to the whole database. Its contents become an empty container of
        // the same type, every receiver is told each key was deleted, last key first, and it is saved.
        if (path.length==1) {
            if (data instanceof JSONArray) {
                data = new JSONArray();
            }
            else if (data instanceof JSONObject) {
                data = new JSONObject();
            }
            NodeReference nr = nodeReferences.get(id);
            if (nr!=null) {
                Collection<DataObjectReceiverRegistry> values = nr.dataReceivers.values();
                for (DataObjectReceiverRegistry lo : values) {
                    for (int i=nr.keys.size()-1; i>=0; i--) {
                        lo.receiver.onDataObjectDeleted(nr.keys.get(i).toString());
                    }
                }
            }
            save();
            return;
        }

        // sParent names both the container and the node whose keys change; that node must have
        // been opened, as nr is used without a check.
        Object vData    = get(path);
        String key      = id.substring(last+1);
        NodeReference nr= nodeReferences.get(sParent);

        try {
            if (vData instanceof JSONObject) {
                ((JSONObject) vData).remove(key);
                // Removes only the last matching key. Object nodes hold String keys, array nodes
                // Integer keys.
                for (int i=nr.keys.size()-1; i>=0; i--) if (((String)nr.keys.get(i)).equals(key)) {
                    nr.keys.remove(i);
                    break;
                }
            }
            else if (vData instanceof JSONArray) {
                // For an array, key is a raw position, not a place in the node's list.
                int iKey = Integer.parseInt(key);

                ((JSONArray) vData).remove(iKey);
                // Example: keys [0, 3, 5] and deleting position 3 leave [0, 5], then the shift
                // below gives [0, 4].
                for (int i=nr.keys.size()-1; i>=0; i--) if ((int)nr.keys.get(i)==iKey){
                    nr.keys.remove(i);
                    break;
                }
                // The records after it move down one place, and so do their keys.
                for (int i=0; i<nr.keys.size(); i++) if ((int)nr.keys.get(i)>iKey) nr.keys.set(i, (int)nr.keys.get(i)-1);
            }

            // Receivers get the key as it was given, even when it was not in the node's list.
            Collection<DataObjectReceiverRegistry> values = nr.dataReceivers.values();
            for (DataObjectReceiverRegistry lo : values) {
                lo.receiver.onDataObjectDeleted(key);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        save();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------

    private boolean checkCondition (JSONObject what, JSONObject where) {

        // Tests one record against a condition object: "what" names the field, and the first
        // operator found, in the order below, is applied. Text tests ignore case; number tests
        // parse both sides as doubles with the field on the right, so less_than 18 passes a field
        // of "12". A lookup or parse error in this condition yields false.
        boolean success = false;
        try {
            String fieldString = JsonUtil.optString(what, where.getString("what"), null);
            // A missing field fails the test, though an "or" branch can still pass.
            if (fieldString==null) {
                success = false;
            }
            else if (where.has("is")) {
                Object val = where.get("is");
                success = val.toString().toLowerCase().equals(fieldString.toLowerCase());
            }
            else if (where.has("is_not")) {
                Object val = where.get("is_not");
                success = !val.toString().toLowerCase().equals(fieldString.toLowerCase());
            }
            else if (where.has("less_than")) {
                Object val = where.get("less_than");
                success = Double.parseDouble(val.toString()) > Double.parseDouble(fieldString);
            }
            else if (where.has("more_than")) {
                Object val = where.get("more_than");
                success = Double.parseDouble(val.toString()) < Double.parseDouble(fieldString);
            }
            else if (where.has("less_equal_than")) {
                Object val = where.get("less_equal_than");
                success = Double.parseDouble(val.toString()) >= Double.parseDouble(fieldString);
            }
            else if (where.has("more_equal_than")) {
                Object val = where.get("more_equal_than");
                success = Double.parseDouble(val.toString()) <= Double.parseDouble(fieldString);
            }
            else if (where.has("includes")) {
                Object val = where.get("includes");
                success = fieldString.toLowerCase().indexOf(val.toString().toLowerCase())>=0;
            }
            else if (where.has("starts_with")) {
                Object val = where.get("starts_with");
                success = fieldString.toLowerCase().startsWith(val.toString().toLowerCase());
            }
            else if (where.has("ends_with")) {
                Object val = where.get("ends_with");
                success = fieldString.toLowerCase().endsWith(val.toString().toLowerCase());
            }
            else if (where.has("closer_than")) {
                // The field and "from" are "latitude,longitude"; the distance is in metres.
                String[] at = fieldString.split(","), from = where.get("from").toString().split(",");
                float[] distance = new float[1];
                Location.distanceBetween(Double.parseDouble(at[0]), Double.parseDouble(at[1]), Double.parseDouble(from[0]), Double.parseDouble(from[1]), distance);
                success = Double.parseDouble(where.get("closer_than").toString()) > distance[0];
            }

            // A passing condition is replaced by its "and" branch's result and a failing one by
            // its "or" branch's, so {is A, and {is B}} needs both and {is A, or {is B}} needs
            // either. A condition with no operator is false and goes straight to its "or".
            if (success) {
                if (where.has("and")) {
                    JSONObject and = where.getJSONObject("and");
                    success = checkCondition(what, and);
                }
            }
            else  {
                if (where.has("or")) {
                    JSONObject or = where.getJSONObject("or");
                    success = success || checkCondition(what, or);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------

    public void limit (NodeReference nodeReference, Context context) {

        // Trims the node's keys to its limit, then tells the receivers and sets status to 2 before
        // calling the open event. The limit's string form is resolved through PropertyManager;
        // without a limit the same steps run at once.
        Object limit = nodeReference.limit;

        if (limit==null) {
            notifyReceivers(nodeReference);
            // Ready before the event goes on, as its next step may open another node.
            status = 2;
            if (nodeReference.openEvent!=null) nodeReference.openEvent.prepareNextFunction();
            return;
        }

        final ArrayList<Object> keys = nodeReference.keys;

        PropertyManager.PropertyListener p = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String id, Object object) {

                int maxKeys;
                // A string reply is parsed with -1 on failure; any other reply must be an Integer.
                // A zero, negative or unparseable limit keeps every key.
                if (object instanceof String) {
                    maxKeys = ObjectUtil.objectToInteger((String) object, -1);
                }
                else {
                    maxKeys = (int)object;
                }

                if (maxKeys>0) {
                    int l = keys.size();
                    // Removing at maxKeys repeatedly drops the tail: 5 keys with a limit of 3
                    // remove position 3 twice, leaving 3.
                    for (int i = maxKeys; i < l; i++) keys.remove(maxKeys);
                }

                notifyReceivers(nodeReference);

                status = 2;

                if (nodeReference.openEvent!=null) nodeReference.openEvent.prepareNextFunction();
            }
        };
        PropertyManager.get(limit.toString(), context, p, "limit");
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------

    private void replaceProperty(final NodeReference nodeReference,
                                 final JSONObject jsonObject,
                                 final String field,
                                 final Context context) {
        // Resolves one field of a filter condition through PropertyManager and writes the result
        // back over the same field, so the stored filter holds values, not expressions, from then
        // on. Each reply takes one off nConditions, and the reply that reaches zero starts
        // filterReady with the node's filter.
        try {
            PropertyManager.get(jsonObject.getString(field), context, new PropertyManager.PropertyListener() {
                @Override
                public void onPropertyReady(String id, Object object) {
                    try {
                        jsonObject.put(id, object);
                        nConditions--;

                        if (nConditions==0) filterReady(nodeReference, (JSONObject) nodeReference.filter, context);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, field);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the replies prepareFilter will wait for and must follow the same choices: one for the
     * first plain operator, two for closer_than, which resolves both the distance and "from", plus
     * the count of the "and" branch, or of the "or" branch when there is no "and". {is, and
     * {closer_than}} gives 1 + 2 = 3. Errors give 0.
     */
    private int countConditions (JSONObject jsonObject) {
        if (jsonObject!=null) {
            try {
                int nConditions = 0;
                if (jsonObject.has("is") ||
                        jsonObject.has("is_not") ||
                        jsonObject.has("less_than") ||
                        jsonObject.has("more_than") ||
                        jsonObject.has("less_equal_than") ||
                        jsonObject.has("more_equal_than") ||
                        jsonObject.has("includes") ||
                        jsonObject.has("starts_with") ||
                        jsonObject.has("ends_with"))
                    nConditions++;
                else if (jsonObject.has("closer_than"))
                    nConditions+=2;

                if (jsonObject.has("and"))
                    nConditions+=countConditions(jsonObject.getJSONObject("and"));
                else if (jsonObject.has("or"))
                    nConditions+=countConditions(jsonObject.getJSONObject("or"));

                return nConditions;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Sends one resolve request per operator, checked in the same order as checkCondition and
     * countConditions, then follows "and", or else "or". The replies, not this call, start
     * filterReady.
     */
    private void prepareFilter (NodeReference nodeReference, JSONObject jsonObject, Context context) {

        if (jsonObject!=null) {
            try {
                if (jsonObject.has("is"))
                    replaceProperty(nodeReference, jsonObject, "is", context);
                else if (jsonObject.has("is_not"))
                    replaceProperty(nodeReference, jsonObject, "is_not", context);
                else if (jsonObject.has("less_than"))
                    replaceProperty(nodeReference, jsonObject, "less_than", context);
                else if (jsonObject.has("more_than"))
                    replaceProperty(nodeReference, jsonObject, "more_than", context);
                else if (jsonObject.has("less_equal_than"))
                    replaceProperty(nodeReference, jsonObject, "less_equal_than", context);
                else if (jsonObject.has("more_equal_than"))
                    replaceProperty(nodeReference, jsonObject, "more_equal_than", context);
                else if (jsonObject.has("includes"))
                    replaceProperty(nodeReference, jsonObject, "includes", context);
                else if (jsonObject.has("starts_with"))
                    replaceProperty(nodeReference, jsonObject, "starts_with", context);
                else if (jsonObject.has("ends_with"))
                    replaceProperty(nodeReference, jsonObject, "ends_with", context);
                else if (jsonObject.has("closer_than")) {
                    replaceProperty(nodeReference, jsonObject, "closer_than", context);
                    replaceProperty(nodeReference, jsonObject, "from", context);
                }

                if (jsonObject.has("and"))
                    prepareFilter(nodeReference, jsonObject.getJSONObject("and"), context);
                else if (jsonObject.has("or"))
                    prepareFilter(nodeReference, jsonObject.getJSONObject("or"), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the node's keys from every record that passes the filter, then continues with
     * refreshOrder. Each record must be a JSONObject; one that is not ends the scan with the keys
     * gathered so far, and ordering still runs.
     */
    private void filterReady (NodeReference nodeReference, JSONObject filter, Context context) {

        ArrayList<Object> keys = nodeReference.keys;

        try {
            keys.clear();
            Object vData = get(nodeReference.id.split("\\."));

            if (vData instanceof JSONObject) {
                Iterator<String> itJson = ((JSONObject)vData).keys();
                while (itJson.hasNext()) {
                    String k    = itJson.next();
                    JSONObject e = ((JSONObject)vData).getJSONObject(k);
                    if (filter != null && checkCondition(e, filter)) {
                        keys.add(k);
                    }
                }
            }
            else if (vData instanceof JSONArray) {
                JSONArray data = (JSONArray) vData;
                // Scanning from the end and inserting at the front leaves array keys in ascending
                // index order: passing indices 4, 2, 0 are inserted in that order and give [0, 2,
                // 4].
                for (int i = data.length()-1; i>=0;  i--) {
                    JSONObject e = data.getJSONObject(i);
                    if (checkCondition(e, filter)) {
                        keys.add(0,i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshOrder(nodeReference, context);
    }

    /**
     * Without a filter the node lists every key: an array node its indices, as filterReady does. A
     * non-object element stops the scan.
     */
    @Override
    protected void resetKeys (NodeReference nodeReference) {
        ArrayList<Object> keys= nodeReference.keys;

        // Keys are rebuilt from empty, so keys dropped by an earlier filter or limit come back.
        keys.clear();
        Object vData = get(nodeReference.id.split("\\."));

        if (vData instanceof JSONObject) {
            Iterator<String> itJson = ((JSONObject)vData).keys();
            while (itJson.hasNext()) {
                String k    = itJson.next();
                keys.add(k);
            }
        }
        else if (vData instanceof JSONArray) {
            JSONArray data = (JSONArray) vData;
            for (int i = 0, len = data.length(); i<len; i++) {
                try {
                    data.getJSONObject(i);
                    keys.add(i);
                }
                catch (Exception eCatch) {
                    eCatch.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Starts the pipeline for one node: without a filter every key is listed and ordering runs at
     * once; with one, the conditions' values are resolved first and filterReady continues when the
     * last reply arrives.
     */
    public void refreshFilter(final NodeReference nodeReference, Context context) {
        final JSONObject filter = (JSONObject) nodeReference.filter;
        if (filter==null) {
            resetKeys(nodeReference);
            refreshOrder(nodeReference, context);
            return;
        }

        // Set before any request is sent, so every reply counts down from the full number. A
        // filter with no operator anywhere counts 0, sends nothing, and the pipeline stops here
        // without reaching limit or the open event.
        nConditions   = countConditions(filter);

        prepareFilter(nodeReference, filter, context);
    }

    /**
     * Orders the node's keys by the order object's "type": random shuffles, while desc and asc
     * sort by the record field named in "field". Any other type keeps the current order. After
     * sorting, or after a sort that threw, it goes on to limit.
     */
    public void refreshOrder (NodeReference nodeReference, Context context) {

        final JSONObject order = (JSONObject) nodeReference.order;
        if (order==null) {
            limit(nodeReference, context);
            return;
        }

        final ArrayList<Object> keys    = nodeReference.keys;
        // optString gives an empty string, not null, for a missing type, which then matches no
        // branch below.
        String type  = order.optString("type");
        if (type==null)
            return;

        if (type.equals("random")) {
            int s = keys.size();

            Random rd = new Random();
            // Each position from the end is swapped with a position drawn from the whole list.
            for (int i = s-1; i>=0; i--) {
                int r = rd.nextInt(s);
                if (r!=i) {
                    Object o = keys.get(r);
                    keys.set(r, keys.get(i));
                    keys.set(i, o);
                }
            }
        }
        else if (type.equals("desc")) {

            try {
                String field          = order.getString("field");
                int s                 = keys.size();
                Object vData          = get(nodeReference.id.split("\\."));

                if (vData instanceof JSONObject) {
                    // For each place the largest remaining value is found and moved there with
                    // remove and add, shifting the others back one. Values 2, 5, 3 on keys [a, b,
                    // c] give [b, a, c], then [b, c, a].
                    for (int i = 0; i < s - 1; i++) {

                        int iMax = i;
                        Object vTmp = ((JSONObject)((JSONObject)vData).get((String)keys.get(i))).get(field);

                        for (int j = i + 1; j < s; j++) {
                            JSONObject tmp = (JSONObject)((JSONObject)vData).get((String)keys.get(j));
                            Object vTmp2 = tmp.get(field);
                            // The type of the best value so far picks the comparison: strings
                            // ignore case, numbers compare as doubles. The field must exist on
                            // every listed record with one type; otherwise the cast or lookup
                            // throws and the sort stops where it is.
                            if (vTmp instanceof String) {
                                if (((String) vTmp).compareToIgnoreCase((String) vTmp2) < 0) {
                                    iMax = j;
                                    vTmp = tmp.get(field);
                                }
                            }
                            else if (vTmp instanceof Number) {
                                if (((Number)vTmp).doubleValue() < ((Number) vTmp2).doubleValue()) {
                                    iMax = j;
                                    vTmp = tmp.get(field);
                                }
                            }
                        }
                        if (iMax!=i) {
                            Object swap = keys.get(iMax);
                            keys.remove(iMax);
                            keys.add(i, swap);
                        }
                    }
                }
                else if (vData instanceof JSONArray) {
                    // The same sort over array records, reached through their Integer keys.
                    for (int i = 0; i < s - 1; i++) {

                        int iMax = i;
                        JSONObject vTmp = (JSONObject)((JSONArray)vData).get((int)keys.get(i));
                        Object vTmp2 = vTmp.get(field);

                        for (int j = i + 1; j < s; j++) {
                            JSONObject vTmp3 = (JSONObject)((JSONArray)vData).get((int)keys.get(j));
                            vTmp3.get(field);
                            if (vTmp2 instanceof String) {
                                if (((String) vTmp2).compareToIgnoreCase((String) vTmp3.get(field)) < 0) {
                                    iMax = j;
                                    vTmp2 = vTmp3.get(field);
                                }
                            }
                            else if (vTmp2 instanceof Number) {
                                if (((Number)vTmp2).doubleValue() < ((Number) vTmp3.get(field)).doubleValue()) {
                                    iMax = j;
                                    vTmp2 = vTmp3.get(field);
                                }
                            }
                        }
                        if (iMax!=i) {
                            Object swap = keys.get(iMax);
                            keys.remove(iMax);
                            keys.add(i, swap);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (type.equals("asc")) {

            try {
                String field          = order.getString("field");
                int s                 = keys.size();
                Object vData          = get(nodeReference.id.split("\\."));

                if (vData instanceof JSONObject) {

                    // As desc, with the comparisons reversed, so the smallest remaining value
                    // moves forward.
                    for (int i = 0; i < s - 1; i++) {

                        int iMax = i;
                        Object vTmp = ((JSONObject)((JSONObject)vData).get((String)keys.get(i))).get(field);

                        for (int j = i + 1; j < s; j++) {
                            JSONObject tmp = (JSONObject)((JSONObject)vData).get((String)keys.get(j));
                            Object vTmp2 = tmp.get(field);
                            if (vTmp instanceof String) {
                                if (((String) vTmp).compareToIgnoreCase((String) vTmp2) > 0) {
                                    iMax = j;
                                    vTmp = tmp.get(field);
                                }
                            }
                            else if (vTmp instanceof Number) {
                                if (((Number)vTmp).doubleValue() > ((Number) vTmp2).doubleValue()) {
                                    iMax = j;
                                    vTmp = tmp.get(field);
                                }
                            }
                        }
                        if (iMax!=i) {
                            Object swap = keys.get(iMax);
                            keys.remove(iMax);
                            keys.add(i, swap);
                        }
                    }
                }
                else if (vData instanceof JSONArray) {
                    for (int i = 0; i < s - 1; i++) {

                        int iMax = i;
                        JSONObject vTmp = (JSONObject)((JSONArray)vData).get((int)keys.get(i));
                        Object vTmp2 = vTmp.get(field);

                        for (int j = i + 1; j < s; j++) {
                            JSONObject vTmp3 = (JSONObject)((JSONArray)vData).get((int)keys.get(j));
                            vTmp3.get(field);
                            if (vTmp2 instanceof String) {
                                if (((String) vTmp2).compareToIgnoreCase((String) vTmp3.get(field)) > 0) {
                                    iMax = j;
                                    vTmp2 = vTmp3.get(field);
                                }
                            }
                            else if (vTmp2 instanceof Number) {
                                if (((Number)vTmp2).doubleValue() > ((Number) vTmp3.get(field)).doubleValue()) {
                                    iMax = j;
                                    vTmp2 = vTmp3.get(field);
                                }
                            }
                        }
                        if (iMax!=i) {
                            Object swap = keys.get(iMax);
                            keys.remove(iMax);
                            keys.add(i, swap);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        limit(nodeReference, context);
    }

    @Override
    public void save () {
        // An http source is saved under the MD5 of its URL, the name loadFromCachedFile reads; a
        // local source is saved at its own relative path, which open reads before the asset.
        String saveId = source;
        if (source.startsWith("http")) {
            saveId = Util.md5(saveId);
        }
        Util.saveToDisk(CustomApplication.instance.localPath + "/data/" + saveId, data.toString());
    }

    // ------------------------------------------------------------------------------------------------------------------------------------------------------

    private boolean replaceNode (String id, String sNode, PropertyManager.ListenerRegistration listenerRegistration) {
        // Parses sNode as an object, else as an array, and puts it at id, then saves. A
        // two-segment id replaces the whole document. Returns false when the text parses as
        // neither or a step fails, and set then stores the string as is. Receivers and the
        // listener are not told.
        String[] path        = id.split("\\.");
        boolean success      = false;
        Object eValue        = null;
        try {
            eValue = new JSONObject(sNode);
        }
        catch (Exception e) {
            try {
                eValue = new JSONArray(sNode);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

        if (eValue==null)
            return false;

        try {
            if (path.length == 2) {
                data = eValue;
                success = true;
            }
            else {
                int len = path.length;
                Object vData = this.data;
                String sPath = path[0] + "." + path[1];
                for (int i = 2; i < len; i++) {
                    if (vData instanceof JSONObject) {
                        if (i==len-1) {
                            ((JSONObject) vData).put(path[i], eValue);
                            success = true;
                            break;
                        }
                        vData = ((JSONObject) vData).get(path[i]);
                    }
                    else if (vData instanceof JSONArray) {
                        try {
                            // path[i] es el identificador que nos dice que valor tenemos que devolver en el json array
                            NodeReference nr = nodeReferences.get(sPath);
                            ArrayList<Object> k = nr != null ? nr.keys : null;
                            // An array step takes a number. As the last segment it is a raw
                            // position: put replaces that element, or pads with nulls when the
                            // index is past the end. On the way down it is a place in the keys of
                            // the node reached so far, so with keys [4, 9] the path db.main.1.x
                            // writes field x of element 9.
                            int index           = Integer.parseInt(path[i]);

                            if (i==len-1) {
                                ((JSONArray)vData).put(index, eValue);
                                success = true;
                                break;
                            }

                            // Without a node reference for this prefix, k is null and the whole
                            // call returns false.
                            vData = ((JSONArray) vData).get((int) k.get(index));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    sPath += "." + path[i];
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (success)
            save ();

        return success;
    }
}
