/*
 * Looks up the raw secret key bytes for a public id.
 */
package si.elmevo.common.yubikey;

public interface SecretKeyFetcher {

	byte[] fetchSecretKey(String publicId);
}
