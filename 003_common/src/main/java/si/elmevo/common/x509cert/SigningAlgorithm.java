/*
 * Four signature schemes, each pairing a SHA hash with RSA or DSA.
 */
package si.elmevo.common.x509cert;

public enum SigningAlgorithm {
	SHA1withRSA,
	SHA256withRSA,
	SHA1withDSA,
	SHA256withDSA;
}
