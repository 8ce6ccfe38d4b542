/*
 * Decodes and verifies a one-time code. The trailing 32 modhex characters are decrypted with the
 * AES key that the injected SecretKeyFetcher returns for the leading public id. Fields are then
 * read from the plaintext, and a CRC over its first 14 bytes must match the stored CRC. The
 * checker returns the filled OtpCodeData on success and null on any failure.
 */
package si.elmevo.common.yubikey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class YubicoOtpChecker implements OtpChecker, InitializingBean {

	private final static Logger log = LoggerFactory
			.getLogger(YubicoOtpChecker.class);

	private SecretKeyFetcher secretKeyFetcher;

	/**
	 * Required
	 */
	public void setSecretKeyFetcher(SecretKeyFetcher secretKeyFetcher) {
		this.secretKeyFetcher = secretKeyFetcher;
	}

	/**
	 * Spring calls this after properties are set, so a missing fetcher fails at startup rather
	 * than at the first check.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (secretKeyFetcher == null) {
			throw new IllegalArgumentException(
					"Property 'secretKeyFetcher' is required");
		}
	}

	@Override
	public OtpCodeData checkCode(String otpCode) {
		try {
			OtpCodeData otpCodeData = new OtpCodeData();

			// A 44-character code splits into a 12-character public id and 32 modhex characters.
			// Codes shorter than 32 characters throw here and end as null.
			String publicId = otpCode.substring(0, otpCode.length() - 32);
			otpCodeData.setPublicId(publicId);

			String encryptedOtp = otpCode.substring(otpCode.length() - 32);
			byte[] encryptedOtpBytes = ModHexUtil.fromModhexString(encryptedOtp);

			byte[] secretKeyBytes = secretKeyFetcher.fetchSecretKey(publicId);
			if (secretKeyBytes == null) {
				throw new RuntimeException("Secret key not found");
			}
			// Sixteen bytes is the AES-128 key size.
			if (secretKeyBytes.length != 16) {
				throw new RuntimeException("Secret key bytes length is invalid");
			}
			SecretKey secretKey = new SecretKeySpec(secretKeyBytes, "AES");

			// ECB without padding needs the decoded bytes to total a multiple of 16; other lengths
			// make doFinal throw.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			byte[] decryptedOtpBytes = cipher.doFinal(encryptedOtpBytes);

			byte[] privateIdBytes = new byte[6];
			System.arraycopy(decryptedOtpBytes, 0, privateIdBytes, 0, 6);
			otpCodeData.setPrivateId(privateIdBytes);

			byte[] usageCounterBytes = new byte[2];
			System.arraycopy(decryptedOtpBytes, 6, usageCounterBytes, 0, 2);
			// Little-endian: bytes 0x05, 0x01 give 0x0105 = 261. The masks undo sign extension of
			// Java bytes.
			int usageCounter = ((usageCounterBytes[1] << 8) & 0xFF00)
					+ (usageCounterBytes[0] & 0xFF);
			otpCodeData.setUsageCounter(usageCounter);

			byte[] timeStampBytes = new byte[3];
			System.arraycopy(decryptedOtpBytes, 8, timeStampBytes, 0, 3);
			// Three bytes, low first: 0x01, 0x02, 0x03 give 0x030201 = 197121.
			long timeStamp = ((timeStampBytes[2] << 16) & 0xFF0000)
					+ ((timeStampBytes[1] << 8) & 0xFF00)
					+ (timeStampBytes[0] & 0xFF);
			otpCodeData.setTimeStamp(timeStamp);

			byte[] sessionUsageCounterBytes = new byte[1];
			System.arraycopy(decryptedOtpBytes, 11, sessionUsageCounterBytes,
					0, 1);
			int sessionUsageCounter = sessionUsageCounterBytes[0] & 0xFF;
			otpCodeData.setSessionUsageCounter(sessionUsageCounter);

			// Bytes 12 and 13 go into no field; bytes 14 and 15 hold the CRC, low byte first.
			byte[] crc16Bytes = new byte[2];
			System.arraycopy(decryptedOtpBytes, 14, crc16Bytes, 0, 2);
			int crc16 = ((crc16Bytes[1] << 8) & 0xFF00)
					+ (crc16Bytes[0] & 0xFF);

			byte[] bytesToCheck = new byte[14];
			System.arraycopy(decryptedOtpBytes, 0, bytesToCheck, 0, 14);

			int calculatedCrc16 = Crc16.calculateCrc16(bytesToCheck);
			if (crc16 != calculatedCrc16) {
				throw new RuntimeException("CRC16 check failed");
			}

			return otpCodeData;
		} catch (Throwable ex) {
			log.debug("Error cheking code", ex);
			return null;
		}
	}

}
