/*
 * Turns a Base64 text constant back into a string: the text is converted to UTF-8 bytes, decoded
 * with the default Base64 flags, and the result is read as UTF-8.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Strings {

    // Decodes string and returns it decoded
    public static String decode(String encoded) {
        byte[] bytes;
        try {
            bytes = encoded.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Both methods return null when UTF-8 is unsupported, so callers must handle null.
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // caught here.
            return null;
        }
        return decodeBytes(bytes);
    }

    // Decodes byte array and returns it decoded
    private static String decodeBytes(byte[] encodedBytes) {
        byte[] decodedBytes = Base64.decode(encodedBytes, Base64.DEFAULT);
        try {
            return new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
