/*
 * Encrypts and decrypts byte arrays with a symmetric cipher, using a key configured through
 * setters. The key is turned into a SecretKey once afterPropertiesSet runs, so every setter must
 * be called before that and before any encrypt or decrypt call.
 */
package si.elmevo.common.encryption;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.utils.HashUtil;

public class AesEncryptorDecryptor implements Encryptor, Decryptor, InitializingBean {
	private SecretKey secretKey;
	private byte[] key = null;
	private int keySize = 16;
	private String chipperInstance = "AES/ECB/PKCS5Padding";

	public void setKey(byte[] key) {
		this.key = key;
	}
	
	public void setKeyAsString(String key) {
		// The text key is hashed with SHA-256 rather than used as raw bytes; whichever key setter
		// runs last wins.
		this.key = HashUtil.generateHash(key.getBytes(Charset.forName("UTF8")), HashUtil.HashType.SHA256);
	}
	
	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public void setChipperInstance(String chipperInstance) {
		this.chipperInstance = chipperInstance;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Rejects a missing key at initialization rather than at the first cipher call.
		if (key == null)
			throw new IllegalArgumentException("Property 'key' is required");

		this.secretKey = AesKeyGenerator.generateKey(this.key, this.keySize);
	}

	@Override
	public byte[] decrypt(byte[] data) {
		try {
			// A fresh Cipher per call keeps concurrent callers from sharing cipher state.
			Cipher cipher = Cipher.getInstance(chipperInstance);
			cipher.init(Cipher.DECRYPT_MODE, this.secretKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Checked failures, such as a wrong key or bad padding, are rethrown unchecked.
			throw new RuntimeException("Error decripting data", e);
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(chipperInstance);
			cipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException("Error encripting data", e);
		}
	}
}
