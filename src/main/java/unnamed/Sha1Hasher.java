/*
 * Returns the SHA-1 digest of a string as 40 lowercase hex characters.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha1Hasher {
	public static String sha1Hex(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// ISO-8859-1 gives one byte per character, so input.length() equals the byte count;
		// characters outside that set become a replacement byte.
		digest.update(input.getBytes("iso-8859-1"), 0, input.length());
		byte[] hash = digest.digest();
		StringBuilder builder = new StringBuilder();

		for (byte b : hash) {
			int nibble = b >>> 4 & 0xF;
			int pass = 0;
			int hexChar;
			// The loop runs twice for each byte: first for the high nibble, then for the low
			// nibble, which is loaded before the break check. For example, 0x3c gives 48+3, which
			// is '3', and then 12-10+97, which is 'c'.
			do{
				if ((nibble >= 0) && (nibble <= 9)) {
					hexChar = nibble + 48;
				}
				else {
					hexChar = nibble - 10 + 97;
				}
				builder.append((char)hexChar);
				nibble = b & 0xF;

				if (pass > 0) {
					break;
				}

				pass++;
			}
			while (true);
		}
		return builder.toString();
	}
}
