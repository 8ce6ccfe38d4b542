/*
 * Declares one operation that turns encrypted bytes back into plaintext.
 */
package si.elmevo.common.encryption;

public interface Decryptor {

	byte[] decrypt(byte[] data);
}
