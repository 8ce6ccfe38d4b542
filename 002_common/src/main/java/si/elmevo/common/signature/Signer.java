/*
 * Produces a signature over the given bytes.
 */
package si.elmevo.common.signature;

public interface Signer {
	byte[] sign(byte[] data);
}
