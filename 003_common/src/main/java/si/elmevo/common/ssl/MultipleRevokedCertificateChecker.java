/*
 * Combines several revocation checkers with a logical OR, asking each in insertion order and
 * stopping at the first that reports the certificate revoked. With no checkers the answer is
 * false.
 */
package si.elmevo.common.ssl;

import java.security.cert.Certificate;
import java.util.LinkedList;
import java.util.List;

public class MultipleRevokedCertificateChecker implements RevokedCertificateChecker {

    private List<RevokedCertificateChecker> checkers = new LinkedList<RevokedCertificateChecker>();

    public MultipleRevokedCertificateChecker() {

    }

    /**
     * A null list is accepted and leaves the checker empty.
     */
    public MultipleRevokedCertificateChecker(List<RevokedCertificateChecker> revokedCertificateChecker) {
        if (revokedCertificateChecker != null) {
            this.checkers.addAll(revokedCertificateChecker);
        }
    }

    public MultipleRevokedCertificateChecker(RevokedCertificateChecker... revokedCertificateChecker) {
        for(RevokedCertificateChecker r : revokedCertificateChecker) {
            this.checkers.add(r);
        }
    }

    public void addChecker(RevokedCertificateChecker... revokedCertificateChecker) {
        for(RevokedCertificateChecker r : revokedCertificateChecker) {
            this.checkers.add(r);
        }
    }

    @Override
    public boolean isCertificateRevoked(Certificate certificate) {
        for (RevokedCertificateChecker revokedCertificateChecker : checkers) {
            if (revokedCertificateChecker.isCertificateRevoked(certificate)) {
                return true;
            }
        }
        return false;
    }

}
