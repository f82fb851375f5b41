/*
 * Stores and reads files in the cache folder under the application's local path, addressed by a
 * bare file name. Content loaders write downloads here and read them back as a stream, a file Uri
 * or text. Every method logs exceptions and returns null or false instead of throwing, and the
 * readers return null when the file does not exist.
 */
package com.ralrorio.baseproject.app.content;

import android.net.Uri;

import com.ralrorio.baseproject.util.Util;
import com.metta.elsecretodelaleydeatraccion.CustomApplication;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheManager {
    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream getStream(String filename) {
        try {
            File file = new File(CustomApplication.instance.localPath + "/cache/" + filename);
            if (file.exists()) {
                return new FileInputStream(file);
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return null;
    }

    public static Uri getAsUri(String filename) {
        try {
            File file = new File(CustomApplication.instance.localPath + "/cache/" + filename);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return null;
    }

    public static String getAsString(String filename) {
        try {
            File file = new File(CustomApplication.instance.localPath + "/cache/" + filename);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] data = Util.readFile(fis);
                return new String(data);
            }
        } catch (Exception ex) { ex.printStackTrace(); }

        return null;
    }

    /**
     * Copies the whole stream in 4096-byte chunks, replacing any existing file. The output is
     * closed even on failure, but the input stream is closed only after a successful copy.
     */
    public static boolean add(InputStream inputStream, String filename) {
        try {
            File file = new File(CustomApplication.instance.localPath + "/cache/" + filename);
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } finally {
                out.close();
            }
            inputStream.close();

            return true;

        } catch (Exception ex) { ex.printStackTrace(); }

        return false;
    }

    public static boolean add(String data, String filename) {
        try {
            File file = new File(CustomApplication.instance.localPath + "/cache/" + filename);
            if (file.exists())
                file.delete();

            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            // Written with the platform default charset.
            dos.write(data.getBytes());
            dos.flush();
            dos.close();

            return true;
        } catch (Exception ex) { ex.printStackTrace(); }

        return false;
    }
}
