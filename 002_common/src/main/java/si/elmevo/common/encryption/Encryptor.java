/*
 * Declares one operation that turns plaintext bytes into encrypted bytes.
 */
package si.elmevo.common.encryption;

public interface Encryptor {

	byte[] encrypt(byte[] data);
}
