/*
 * Builds a one-time code by hand and checks that YubicoOtpChecker decodes it and rejects an
 * altered copy. A 16-byte block with a CRC over its first 14 bytes is AES-encrypted with the test
 * key, turned into text at two characters per byte, and prefixed with the public id. The key
 * fetcher returns the key only for that id.
 */
package si.elmevo.common.yubikey;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class YubicoOtpCheckerTest {

	private static final String PUBLIC_ID = "cccccccccccb";
	private static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

	@Test
	void decodesAValidCodeAndRefusesATamperedOne() throws Exception {
		// private id, usage counter 0x1234, timestamp 0x030201, session counter 7, random, CRC (little-endian)
		byte[] block = { 11, 12, 13, 14, 15, 16, 0x34, 0x12, 1, 2, 3, 7, 0x55, 0x66, 0, 0 };
		byte[] checked = new byte[14];
		System.arraycopy(block, 0, checked, 0, 14);
		// The CRC covers bytes 0 to 13 and is stored little-endian in bytes 14 and 15, low byte
		// first.
		int crc = Crc16.calculateCrc16(checked);
		block[14] = (byte) crc;
		block[15] = (byte) (crc >> 8);
		// The block is exactly one AES block of 16 bytes, so ECB without padding encrypts it as
		// is.
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		StringBuilder code = new StringBuilder(PUBLIC_ID);
		for (byte b : cipher.doFinal(block)) {
			// High nibble first: each byte indexes the 16-letter alphabet twice, giving 32
			// characters after the public id.
			code.append("cbdefghijklnrtuv".charAt((b >> 4) & 0xF)).append("cbdefghijklnrtuv".charAt(b & 0xF));
		}

		YubicoOtpChecker checker = new YubicoOtpChecker();
		checker.setSecretKeyFetcher(publicId -> PUBLIC_ID.equals(publicId) ? KEY : null);
		checker.afterPropertiesSet();

		OtpCodeData data = checker.checkCode(code.toString());
		assertEquals(PUBLIC_ID, data.getPublicId());
		assertArrayEquals(new byte[] { 11, 12, 13, 14, 15, 16 }, data.getPrivateId());
		assertEquals(0x1234, data.getUsageCounter());
		// The timestamp bytes 1, 2, 3 read little-endian give 0x030201.
		assertEquals(0x030201L, data.getTimeStamp());
		assertEquals(7, data.getSessionUsageCounter());

		char last = code.charAt(code.length() - 1);
		// Changing the last character alters the low nibble of the last ciphertext byte, so the
		// decrypted block no longer checks and checkCode returns null.
		code.setCharAt(code.length() - 1, last == 'c' ? 'b' : 'c');
		assertNull(checker.checkCode(code.toString()));
	}
}
