/*
 * Shows an image in an ImageView. It draws a cached download decoded as a stream, or an object
 * that is a Uri, a "content" URI string or an asset path. Downloads are cached under the content's
 * key for JPEG, PNG and BMP types.
 */
package com.ralrorio.baseproject.app.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.metta.elsecretodelaleydeatraccion.CustomApplication;

import java.io.FileDescriptor;
import java.io.InputStream;

public class ContentImage extends Content {
    public ContentImage(String query, String source, ImageView view) {
        super(query, source, view);
    }

    @Override
    public boolean putContentInView(int want) {
        // Expired content draws nothing and reports false; paused content skips drawing but
        // reports success.
        if (status == EXPIRED)
            return false;
        if (status == PAUSED)
            return true;
        switch (want) {
            case AS_STREAM:
                // getFileName(null) returns the key, the same name a JPEG, PNG or BMP download was
                // cached under. try-with-resources closes the stream.
                try (InputStream is = CacheManager.getStream(this.getFileName(null))) {
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    ((ImageView)view).setImageBitmap(bm);
                    status = READY;
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case AS_TEXT:
                try {
                    // The cached text is taken as a URL and downloaded again.
                    loadFromURL(CacheManager.getAsString(this.getFileName(null)));
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case AS_OBJECT:
                try {
                    Bitmap bm;
                    // A Uri, or a string starting with "content", is opened read-only through the
                    // content resolver; any other value is opened as an asset path.
                    if (contentObject instanceof Uri) {
                        ParcelFileDescriptor parcelFileDescriptor =
                                CustomApplication.instance.getContentResolver().openFileDescriptor((Uri)contentObject, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bm = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                    }
                    else if (contentObject.toString().startsWith("content")) {
                        ParcelFileDescriptor parcelFileDescriptor =
                                CustomApplication.instance.getContentResolver().openFileDescriptor(Uri.parse(contentObject.toString()), "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        bm = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                        parcelFileDescriptor.close();
                    }
                    else {
                        InputStream is = CustomApplication.instance.getAssets().open(contentObject.toString());
                        bm = BitmapFactory.decodeStream(is);
                        is.close();
                    }
                    // A null bitmap leaves the view unchanged but still counts as success.
                    if (bm != null)
                        ((ImageView)view).setImageBitmap(bm);
                    return true;
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            // Other wants are accepted without drawing.
            default:
                return true;
        }
        return false;
    }

    @Override
    public String getFileName(String contentType) {
        if (contentType == null) {
            return key;
        }
        // Storage file
        if (contentType.endsWith("jpeg")) {
            return key;
        }
        else if (contentType.endsWith("png")) {
            return key;
        }
        else if (contentType.endsWith("bmp")) {
            return key;
        }
        return null;
    }
}
