/*
 * Shows text content in a TextView, either read from the cache file named by the content's key or
 * taken from an object already in memory; expired content draws nothing, and paused content
 * reports success without drawing.
 */
package com.ralrorio.baseproject.app.content;

import android.widget.TextView;

/**
 * Draws a text source into a TextView.
 */
public class ContentText extends Content {
    public ContentText(String query, String source, TextView view) {
        super(query, source, view);
    }

    @Override
    public boolean putContentInView(int want) {
        if (status == EXPIRED)
            return false;
        if (status == PAUSED)
            return true;
        switch (want) {
            // Reached from loadFromURL via READY. Shows the cached file named by key.
            case AS_STREAM:
                String text = CacheManager.getAsString(this.getFileName(null));
                if (text == null)
                    return false;
                ((TextView)view).setText(text);
                status = READY;
                return true;
            case AS_OBJECT:
                ((TextView)view).setText(contentObject.toString());
                return true;
            default:
                return true;
        }
    }

    @Override
    public String getFileName(String contentType) {
        if (contentType == null || contentType.startsWith("text")) {
            // A null type, as putContentInView passes, or any type starting with "text" maps to
            // the key; other types get no file name.
            return key;
        }
        return null;
    }
}
