/*
 * Combines both directions so one object encrypts and decrypts byte arrays.
 */
package si.elmevo.common.encryption;

public interface EncryptorDecryptor extends Encryptor, Decryptor {

}
