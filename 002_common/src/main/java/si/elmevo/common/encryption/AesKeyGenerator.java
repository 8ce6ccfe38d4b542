/*
 * Builds AES SecretKey objects in four ways: from raw bytes, from a password hashed once with
 * SHA-256, from a password stretched to any length by chained hashing, or from random bytes. Every
 * path ends in a SecretKeySpec with algorithm AES, so the byte length alone decides the key size.
 */
package si.elmevo.common.encryption;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import si.elmevo.common.utils.HashUtil;
import si.elmevo.common.utils.RandomGenerator;
import si.elmevo.common.utils.RandomUtil;

public class AesKeyGenerator {
	
	private static final RandomGenerator RANDOM_GENERATOR = RandomUtil.getRandomGenerator();

	public static int getMaximumKeySize(){
		try {
			// getMaxAllowedKeyLength reports bits; dividing by 8 gives bytes, the unit used by the
			// length arguments below.
			return Cipher.getMaxAllowedKeyLength("AES") / 8;
		} catch (Exception e) {
			throw new RuntimeException("Error while checking maximum key size", e);
		}
	}
	
	public static SecretKey generateKey(byte[] data){
		return new SecretKeySpec(data, "AES");
	}
	
	public static SecretKey generateKey(String password){
		// A SHA-256 digest is 32 bytes long, so this overload yields a 256-bit key.
		return generateKey(HashUtil.generateHash(password.getBytes(StandardCharsets.UTF_8), HashUtil.HashType.SHA256));
	}
	
	/**
	 * Derives a key of the given length by chaining SHA-256 hashes of the previous hash and the password.
	 */
	public static SecretKey generateKey(String password, int length){
		ArrayList<Byte> bytes = new ArrayList<Byte>(length);
		byte[] previousHash = null;
		// Example with length 48: the first round hashes the password and takes all 32 bytes, the
		// second hashes previous hash plus password and takes 16 more, then the loop stops.
		while (bytes.size() < length){
			byte[] hash;
			if (previousHash == null){
				hash = HashUtil.generateHash(password.getBytes(StandardCharsets.UTF_8), HashUtil.HashType.SHA256);
			} else {
				hash = HashUtil.generateHash(Arrays.asList(previousHash, password.getBytes(StandardCharsets.UTF_8)), HashUtil.HashType.SHA256);
			}
			previousHash = hash;
			// The size check stops partway through a hash, so the last round is cut to the exact
			// length.
			for (int i = 0; i < hash.length && bytes.size() < length; i++){
				bytes.add(hash[i]);
			}
		}
		byte[] key = new byte[length];
		for (int i = 0; i < key.length; i++){
			key[i] = bytes.get(i).byteValue();
		}
		return generateKey(key);
	}
	
	public static SecretKey generateRandomKey(int length){
		// Length is in bytes; the cipher accepts only AES sizes of 16, 24 or 32.
		byte[] keyBytes = RANDOM_GENERATOR.generateByteArray(length);
		return new SecretKeySpec(keyBytes, "AES");
	}
	
}
