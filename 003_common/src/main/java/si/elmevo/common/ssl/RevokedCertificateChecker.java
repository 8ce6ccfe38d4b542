/*
 * Contract for deciding whether a Java certificate has been revoked.
 */
package si.elmevo.common.ssl;

import java.security.cert.Certificate;

public interface RevokedCertificateChecker {
    public boolean isCertificateRevoked(Certificate certificate);
}
