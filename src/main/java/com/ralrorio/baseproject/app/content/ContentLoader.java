/*
 * Keeps a process-wide map from resolved keys to the Content objects loading into views, so a load
 * can be cancelled by its key.
 */
package com.ralrorio.baseproject.app.content;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrorio.baseproject.app.data.PropertyManager;

import java.util.HashMap;

public class ContentLoader {

    private static ContentLoader instance;
    HashMap<String, Content> contents = new HashMap<String, Content>();

    public static void init() {
        instance = new ContentLoader();
    }

    /**
     * Resolves query to a key through PropertyManager, then builds text, image or video content
     * according to the view's type; other views get none. New content for an existing key replaces
     * the old entry without cancelling it.
     */
    public static void add(final String query, final String sourceKey, final View view) {
        if (instance == null)
            instance = new ContentLoader();

        PropertyManager.getKey(query, view.getContext(), new PropertyManager.PropertyListener() {
            @Override
            public void onPropertyReady(String property, Object value) {
                Content content = null;
                String key = value.toString();
                if (view instanceof TextView)
                    content = new ContentText(key, sourceKey, (TextView)view);

                else if (view instanceof ImageView)
                    content = new ContentImage(key, sourceKey, (ImageView)view);

                else if (view instanceof VideoView)
                    content = new ContentVideo(key, sourceKey, (VideoView)view);

                if (content != null)
                    ContentLoader.instance.contents.put(key, content);
            }
        }, "what");
    }

    /**
     * Expires the content so later drawing stops, and forgets it; unknown keys are ignored.
     */
    public static void cancel(String key) {
        if (instance != null) {
            Content c = instance.contents.get(key);
            if (c != null) {
                c.cancel();
                instance.contents.remove(key);
            }
        }
    }
}
