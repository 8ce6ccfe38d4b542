package si.elmevo.common.ssl;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Reports whether the given Bouncy Castle certificate is considered revoked.
 */
public interface BcRevokedCertificateChecker {
    /**
     * Counterpart of RevokedCertificateChecker for Bouncy Castle certificates.
     */
    public boolean isCertificateRevoked(Certificate certificate);
}
