/*
 * Decides whether a certificate is revoked, with one method each for JDK, Bouncy Castle ASN.1 and
 * TLS certificate types.
 */
package si.elmevo.common.tls;

import java.security.cert.Certificate;

import org.bouncycastle.tls.crypto.TlsCertificate;

public interface RevokedCertificateChecker {
    boolean isCertificateRevoked(Certificate certificate);
    boolean isCertificateRevoked(org.bouncycastle.asn1.x509.Certificate certificate);
    boolean isCertificateRevoked(TlsCertificate certificate);
}
