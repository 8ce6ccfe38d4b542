/*
 * Encrypts and decrypts byte arrays with one AES key held in the instance. Each call builds a
 * fresh Cipher from the configured transformation string. The key can be given directly, or
 * derived through AesKeyGenerator from raw bytes or a string, and it must be set before encrypt or
 * decrypt is called.
 */
package si.elmevo.common.encryption;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class AesEncryptorDecryptor implements EncryptorDecryptor {
	private SecretKey secretKey;
	/**
	 * Transformation string handed to Cipher.getInstance; a change here applies to every later
	 * encrypt and decrypt call on this instance.
	 */
	private String chipperInstance = "AES/ECB/PKCS5Padding";
	
	/**
	 * Leaves the key null, so a key setter must run first; otherwise cipher.init fails and the
	 * call throws a RuntimeException.
	 */
	public AesEncryptorDecryptor(){}
	
	public AesEncryptorDecryptor(SecretKey secretKey) {
		this.secretKey = secretKey;
	}
	
	public AesEncryptorDecryptor(byte[] key){
		setKey(key);
	}
	
	public AesEncryptorDecryptor(String keyAsString){
		setKeyAsString(keyAsString);
	}
	
	public AesEncryptorDecryptor(String keyAsString, int keySize){
		setKeyAsString(keyAsString, keySize);
	}
	
	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}
	
	public void setKeyAsString(String keyAsString){
		// Derives a 32-byte key from the string by default.
		setKeyAsString(keyAsString, 32);
	}
	
	public void setKeyAsString(String keyAsString, int keySize){
		this.secretKey = AesKeyGenerator.generateKey(keyAsString, keySize);
	}
	
	public void setKey(byte[] key){
		this.secretKey = AesKeyGenerator.generateKey(key);
	}

	public String getChipperInstance() {
		return chipperInstance;
	}

	public void setChipperInstance(String chipperInstance) {
		this.chipperInstance = chipperInstance;
	}
	
	@Override
	public byte[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(getChipperInstance());
			cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Checked failures, such as an unusable key length or bad padding during decryption,
			// are rethrown unchecked with the cause attached.
			throw new RuntimeException("Error decrypting data", e);
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(getChipperInstance());
			cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new RuntimeException("Error encrypting data", e);
		}
	}
	
}
