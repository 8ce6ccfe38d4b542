/*
 * Shortcut that builds, configures and runs a KeyPairGenerator in one call.
 */
package si.elmevo.common.certificate;

import java.security.KeyPair;

public final class KeyPairUtil {

	
	private KeyPairUtil() {
	}

	public static KeyPair generateKeyPair(KeyType keyType, Integer keySize) {
		return new KeyPairGenerator().withKeyType(keyType).withKeySize(keySize).generate();
	}

}
