package com.ralrorio.baseproject.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class Util {

    /**
     * The md5 of the text as 32 lower-case hex digits; used for file names and resource names.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * The value of the static field `name` of an R class, e.g. R.drawable; 0 when there is none.
     */
    public static int getResId(String name, Class resClass) {
        try {
            return resClass.getField(name).getInt(null);
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return 0;
    }

    /**
     * Parses an asset as a JSON object; null when it is missing or is not an object.
     */
    public static SerializableJSONObject openJSON(Context context, String assetPath) {
        try {
            return new SerializableJSONObject(new String(readFile(context.getAssets().open(assetPath)), "UTF-8"));
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * Reads the stream to its end and closes it; null when reading fails.
     */
    public static byte[] readFile(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1)
                out.write(buf, 0, len);
            is.close();
            return out.toByteArray();
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return null;
    }

    /**
     * Writes the text to the file, replacing what it held.
     */
    public static boolean saveToDisk(String path, String data) {
        try {
            OutputStream out = new FileOutputStream(path);
            out.write(data.getBytes());
            out.close();
            return true;
        }
        catch (Exception ex) { ex.printStackTrace(); }
        return false;
    }
}
