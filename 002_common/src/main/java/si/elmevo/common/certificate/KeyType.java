/*
 * Key algorithms whose names are passed to the JCA key generator.
 */
package si.elmevo.common.certificate;

public enum KeyType {

	RSA,
	DSA,
	EC,
	
}
