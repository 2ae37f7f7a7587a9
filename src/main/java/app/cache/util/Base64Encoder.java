package app.cache.util;

import android.util.Base64;

/**
 * Base64 text of binary data, on one line, as the web API expects for image uploads.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
