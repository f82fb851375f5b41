package com.ralrorio.baseproject.app.content;

import android.net.Uri;
import android.widget.VideoView;

/**
 * Plays a video source in a VideoView.
 */
public class ContentVideo extends Content {
    public ContentVideo(String query, String source, VideoView view) {
        super(query, source, view);
    }

    @Override
    public boolean putContentInView(int want) {
        if (status == EXPIRED)
            return false;
        if (status == PAUSED)
            return true;
        switch (want) {
            // Reached from loadFromURL via READY. Plays the cached file named by key.
            case AS_STREAM:
                Uri uri = CacheManager.getAsUri(this.getFileName(null));
                if (uri == null)
                    return false;
                ((VideoView)view).setVideoURI(uri);
                status = READY;
                return true;
            case AS_OBJECT:
                // A Uri object is played as it is; any other value is parsed as one.
                if (contentObject instanceof Uri)
                    ((VideoView)view).setVideoURI((Uri) contentObject);
                else
                    ((VideoView)view).setVideoURI(Uri.parse(contentObject.toString()));
                return true;
            default:
                return true;
        }
    }

    @Override
    public String getFileName(String contentType) {
        if (contentType == null || contentType.startsWith("video")) {
            return key;
        }
        return null;
    }
}
