/*
 * Contract for deciding whether a host name is acceptable for a certificate.
 */
package si.elmevo.common.certificate;

public interface HostnameVerifier {
	
	boolean verify(String name, org.bouncycastle.asn1.x509.Certificate certificate);
	
}
