/*
 * Combines several revocation checkers into one and reports a certificate as revoked as soon as
 * any of them does. Checkers are kept in insertion order and asked in that order for each of the
 * three certificate forms. With no checkers, every query returns false.
 */
package si.elmevo.common.tls;

import java.security.cert.Certificate;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.tls.crypto.TlsCertificate;

public class MultipleRevokedCertificateChecker implements RevokedCertificateChecker {

    private List<RevokedCertificateChecker> checkers = new LinkedList<RevokedCertificateChecker>();

    public MultipleRevokedCertificateChecker() {
    }

    /**
     * Copies the given checkers into this instance's own list, so later changes to the caller's
     * list have no effect here; a null list leaves it empty.
     */
    public MultipleRevokedCertificateChecker(List<RevokedCertificateChecker> revokedCertificateChecker) {
        if (revokedCertificateChecker != null)
            checkers.addAll(revokedCertificateChecker);
    }

    public MultipleRevokedCertificateChecker(RevokedCertificateChecker... revokedCertificateChecker) {
        for (RevokedCertificateChecker r : revokedCertificateChecker) {
            checkers.add(r);
        }
    }

    public void addChecker(RevokedCertificateChecker... revokedCertificateChecker) {
        for (RevokedCertificateChecker r : revokedCertificateChecker) {
            checkers.add(r);
        }
    }

    @Override
    public boolean isCertificateRevoked(Certificate certificate) {
        // Stops at the first checker that answers true, so later checkers are not called; the
        // other two overloads follow the same rule.
        for(RevokedCertificateChecker revokedCertificateChecker : checkers) {
            if (revokedCertificateChecker.isCertificateRevoked(certificate))
                return true;
        }

        return false;
    }

    @Override
    public boolean isCertificateRevoked(org.bouncycastle.asn1.x509.Certificate certificate) {
        for (RevokedCertificateChecker revokedCertificateChecker : checkers) {
            if (revokedCertificateChecker.isCertificateRevoked(certificate))
                return true;
        }

        return false;
    }

    @Override
    public boolean isCertificateRevoked(TlsCertificate certificate) {
        for (RevokedCertificateChecker revokedCertificateChecker : checkers) {
            if (revokedCertificateChecker.isCertificateRevoked(certificate))
                return true;
        }

        return false;
    }

}
