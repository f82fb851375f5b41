/*
 * Base class that loads a view's content from a source string: a URL, a property, cookie, database
 * or Firebase reference, or an asset image path. load picks a loader by the source's prefix, and
 * each loader ends by calling putContentInView on the main thread with the form the data is in.
 * Subclasses supply putContentInView and getFileName; the base versions draw and cache nothing.
 * cancel sets status to EXPIRED.
 */
package com.ralrorio.baseproject.app.content;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.ralrorio.baseproject.app.data.DatabaseManager;
import com.ralrorio.baseproject.app.data.PropertyManager;
import com.ralrorio.baseproject.app.firebase.FirestoreManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Content {
    public static final byte UNLOADED = 0;
    public static final byte READY = 1;
    public static final byte PAUSED = 2;
    public static final byte EXPIRED = 3;

    /**
     * Forms passed to putContentInView; READY shares the value 1 with AS_STREAM.
     */
    public static final byte AS_STREAM = 1;
    public static final byte AS_TEXT = 2;
    public static final byte AS_FILE = 3;
    public static final byte AS_OBJECT = 4;

    public byte status = UNLOADED;
    /**
     * Holds the value from an asset path, property or database read, drawn as AS_OBJECT.
     */
    Object contentObject;
    public String key;
    View view;
    String source;


    public Content(String query, String source, View view) {
        // source could be url, asset path or database/firebase reference
        this.key = query;
        this.view = view;
        this.source = source;
        // load runs from this constructor, so subclass overrides are called before the subclass
        // constructor body runs.
        load();
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void cancel() {
        status = EXPIRED;
    }

    public void load() {
        // Check if source is URL
        if (source.startsWith("http"))
            loadFromURL(source);

        // If source must be obtained from property
        else if (source.startsWith("@property") || source.startsWith("@cookie"))
            loadFromProperty(source);

        // Check if source is asset path
        else if (source.matches("([a-z]{1}[A-Za-z\\d_]*\\/)*+([a-z]{1}[a-zA-Z0-9_]*\\.(jpg|png))"))
            loadFromAsset(source);

        // Check if source is Firestore or Realtime Database Reference
        else if (source.startsWith("@firebase.firestore")) loadFromFirestore();
        else if (source.startsWith("@firebase")) loadFromProperty(source);
        else if (source.startsWith("@database")) loadFromProperty(source);
    }

    public void loadFromURL(String url) {
        OkHttpClient client = new OkHttpClient();

        // After response is complete, write to cache file
        Request request = new Request.Builder().url(url).build();

        // Failures are ignored, leaving the view unchanged.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String contentType = response.header("Content-Type");
                    // The file is named by getFileName(contentType), without the type's
                    // parameters; a null name (the base version's, or a type this content does not
                    // show) caches and draws nothing.
                    String fileName = getFileName(contentType != null ? contentType.split(";")[0].trim() : null);
                    if (fileName != null && CacheManager.add(response.body().byteStream(), fileName)) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                // READY equals AS_STREAM, so the subclass reads the freshly cached
                                // file as a stream.
                                putContentInView(READY);
                            }
                        });

                    }
                }
                response.close();
            }
        });
    }

    public void loadFromAsset(String path) {
        contentObject = path;
        putContentInView(AS_OBJECT);
    }

    public void loadFromProperty(String propertyKey) {
        // If property changes, re-download file
        PropertyManager.PropertyListener pl = new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String property, Object value) {
                if (value == null)
                    return;

                // If property changes, re-download it
                if (value.toString().startsWith("http")) {
                    loadFromURL(value.toString());
                }
                else {
                    contentObject = value;
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            putContentInView(AS_OBJECT);
                        }
                    });
                }
            }
        };
        PropertyManager.get(propertyKey, this.view.getContext(), pl, propertyKey);
        PropertyManager.addPropertyListener(propertyKey, pl, "content");
    }

    public boolean putContentInView(int want){
        return false;
    }

    private void loadFromFirestore() {
        FirestoreManager.prepare();
        // Skips 20 characters, the 19 of "@firebase.firestore" plus one separator, so
        // "@firebase.firestore/books/a" passes "books/a".
        FirestoreManager.read(this, this.source.substring(20));
    }

    /**
     * Reads the source through DatabaseManager and draws it as an object on the main thread;
     * failures are ignored.
     */
    private void loadFromDatabase() {
        DatabaseManager.getText(this.source, this.view.getContext(), new DatabaseManager.DatabaseListener() {
            @Override
            public void onDataRead(Object object) {
                contentObject = object;
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        putContentInView(AS_OBJECT);
                    }
                });
            }

            @Override
            public void onDataFailed() {

            }
        });
    }

    public String getFileName(String contentType) {
        return null;
    }
}
