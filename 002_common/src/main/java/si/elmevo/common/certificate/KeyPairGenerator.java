/*
 * Builder that creates a key pair through the JCA KeyPairGenerator. Key type and size are set with
 * the fluent with-methods before generate, and the enum constant's name becomes the JCA algorithm
 * name.
 */
package si.elmevo.common.certificate;

import java.security.KeyPair;

public class KeyPairGenerator {
	
	private KeyType keyType;

	private Integer keySize;
	
	public KeyPairGenerator withKeyType(KeyType keyType) {
		this.keyType = keyType;
		return this;
	}

	public KeyPairGenerator withKeySize(Integer keySize) {
		this.keySize = keySize;
		return this;
	}

	/**
	 * Both settings are required. A missing algorithm or a rejected size from the provider is
	 * rethrown unchecked.
	 */
	public KeyPair generate() {
		if (this.keyType == null) {
			throw new IllegalArgumentException("KeyType is not set");
		}
		if (this.keySize == null) {
			throw new IllegalArgumentException("KeySize is not set");
		}
		try {
			java.security.KeyPairGenerator keyPairGenerator = java.security.KeyPairGenerator.getInstance(this.keyType.toString());
			keyPairGenerator.initialize(this.keySize);
			return keyPairGenerator.generateKeyPair();
			
		} catch (Exception e) {
			throw new RuntimeException("Error generating key pair", e);
		}
	}
	
}
