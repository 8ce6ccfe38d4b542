/*
 * Checks a signature against data and reports whether it is valid.
 */
package si.elmevo.common.signature;

public interface SignatureVerifier {
	boolean verify(byte[] data, byte[] signature);
}
