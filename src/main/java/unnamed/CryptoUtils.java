/*
 * Symmetric encryption helpers whose algorithm and transformation names are decoded from Base64
 * constants on every call, keyed by the raw bytes of a string key. computeKeyHash derives a
 * 16-character key from a token and a suffix through the SHA-1 hex helper. Failures are printed
 * and become a null result instead of an exception.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {

    // Encrypts string and returns byte array
    public static byte[] encrypt(String plainText, String key) {
        byte[] encrypted = null;
        try {
            // Key bytes use the platform default charset, so encrypt and decrypt must be given the
            // same key string. A key byte length the algorithm does not accept makes init throw,
            // and the method then returns null.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), Base64Strings.decode("QUVT"));
            Cipher cipher = Cipher.getInstance(Base64Strings.decode("QUVTL0VDQi9QS0NTNVBhZGRpbmc="));
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // Plaintext also uses the default charset; decrypt returns raw bytes, so its caller
            // chooses how to rebuild the string.
            encrypted = cipher.doFinal(plainText.getBytes());
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return encrypted;
    }

    // Decrypts byte array and returns byte array
    public static byte[] decrypt(byte[] encrypted, String key) {
        byte[] decrypted = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), Base64Strings.decode("QUVT"));
            Cipher cipher = Cipher.getInstance(Base64Strings.decode("QUVTL0VDQi9QS0NTNVBhZGRpbmc="));
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decrypted = cipher.doFinal(encrypted);
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return decrypted;
    }

    // Computes key using sha-1 then gets part of it and returns a string
    public static String computeKeyHash(String suffix, String apiToken) {
        String keyString = null;
        try {
            // The token comes first, then the suffix, with no separator; a null token becomes the
            // text null through string concatenation.
            keyString = Sha1Hasher.sha1Hex(apiToken + suffix);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException ignored) {}

        if (keyString == null) {
            return null;
        }
        // A SHA-1 hex string is always 40 characters, so the first 16 always exist. For example, a
        // digest beginning 2fd4e1c67a2d28fc keeps exactly those 16 hex characters, which give a
        // 16-byte key.
        return keyString.substring(0, 16);
    }

}
