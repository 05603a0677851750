package app.ebook;

import android.util.Base64;

/**
 * Text form of the signed request bytes (Base64, as the book source requests use).
 */
public class ByteEncoder {
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
