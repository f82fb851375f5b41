/*
 * Sets up process-wide state at start: a static handle to the application, and the files directory
 * with its cache and data folders made before ContentLoader.init runs.
 */
package com.metta.elsecretodelaleydeatraccion;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ralrorio.baseproject.app.content.ContentLoader;

import java.io.File;

public class CustomApplication extends Application {

    public static CustomApplication instance;
    /**
     * The activity on screen.
     */
    public MainActivity currentActivity;
    /**
     * The files dir, holding cache/ (CacheManager) and data/ (JsonDataBase).
     */
    public String localPath;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localPath = getFilesDir().getAbsolutePath();
        // mkdirs returns false without failing when the folder already exists, so later starts
        // pass through unchanged.
        new File(localPath + "/cache").mkdirs();
        new File(localPath + "/data").mkdirs();
        ContentLoader.init();
    }

    public void openBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from the Application context rather than an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
