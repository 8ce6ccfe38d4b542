/*
 * Key algorithms offered for generation, named as the JCA expects.
 */
package si.elmevo.common.x509cert;

public enum KeyType {
	RSA, DSA
}
