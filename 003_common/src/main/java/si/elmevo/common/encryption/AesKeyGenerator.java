/*
 * Helpers for AES keys: the largest key length the JVM allows, in bytes, and a key built from
 * given bytes fitted to a requested length.
 */
package si.elmevo.common.encryption;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyGenerator {

	public static int getMaximumKeySize() {
		try {
			// The JCE reports bits; dividing by 8 gives bytes, so 128 becomes 16.
			return Cipher.getMaxAllowedKeyLength("AES") / 8;
		} catch (Exception ex) {
			throw new RuntimeException("Error while checking maximum key size", ex);
		}
	}

	public static SecretKey generateKey(byte[] key, int maxKeyLength) {
		// Longer input is truncated, and shorter input is zero-padded: 5 bytes into 16 leaves 11
		// zeros.
		byte[] bytes = new byte[maxKeyLength];
		for (int i = 0; i < bytes.length; i++) {
			if (i < key.length) {
				bytes[i] = key[i];
			} else {
				bytes[i] = 0; // null character
			}
		}

		return new SecretKeySpec(bytes, "AES");
	}

}
