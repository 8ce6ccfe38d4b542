/*
 * Builder around java.security.KeyPairGenerator: withKeyType and withKeySize store the settings,
 * and generate checks that both are set before creating a fresh key pair on each call.
 */
package si.elmevo.common.x509cert;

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
	
	
    public KeyPair generate() {
    	
		// Unlike the failures inside the try block below, missing settings throw
		// IllegalArgumentException directly.
		if (keyType == null) {
			throw new IllegalArgumentException("KeyType is not set");
		}
		
		if (keySize == null) {
			throw new IllegalArgumentException("KeySize is not set");
		}
		
		try {
			// The enum constant's name, such as RSA, serves as the algorithm name, and keySize is
			// in bits; a size the provider rejects comes back wrapped in a RuntimeException.
			java.security.KeyPairGenerator keyGenerator = java.security.KeyPairGenerator.getInstance(keyType.toString());
    		keyGenerator.initialize(keySize);
    		KeyPair keyPair = keyGenerator.generateKeyPair();
    		
    		return keyPair;
		}
		catch (Exception ex) {
			throw new RuntimeException("Error generating RSA key pair", ex);		
		}
    }
}
