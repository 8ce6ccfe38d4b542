/*
 * Decides revocation by matching a certificate against a local list of RevokedCertificate entries,
 * for both Java certificates and Bouncy Castle ASN.1 certificates. An entry matches only when
 * every criterion it sets (serial number, SHA-1 hash, SHA-256 hash) equals the certificate's, and
 * an entry that sets none never matches. Both methods walk the list in order and stop at the first
 * match. On any exception they log it and return false.
 */
package si.elmevo.common.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.HashUtil;

public class ListRevokedCertificateChecker implements RevokedCertificateChecker, BcRevokedCertificateChecker {

    private static final Logger log = LoggerFactory.getLogger(ListRevokedCertificateChecker.class);

    /**
     * Only ever grows: the constructors, setRevokedCertificates and addRevokedCertificate all
     * append.
     */
    private List<RevokedCertificate> revokedCertificates = new LinkedList<RevokedCertificate>();

    public ListRevokedCertificateChecker() {

    }

    public ListRevokedCertificateChecker(List<RevokedCertificate> revokedCertificates) {
        this.revokedCertificates.addAll(revokedCertificates);
    }

    public ListRevokedCertificateChecker(RevokedCertificate... revokedCertificate) {
        for(RevokedCertificate r : revokedCertificate) {
            this.revokedCertificates.add(r);
        }
    }

    /**
     * Appends to the current list instead of replacing it, so entries given earlier stay in force.
     */
    public void setRevokedCertificates(List<RevokedCertificate> revokedCertificates) {
        this.revokedCertificates.addAll(revokedCertificates);
    }

    public void addRevokedCertificate(RevokedCertificate... revokedCertificate) {
        for(RevokedCertificate r : revokedCertificate) {
            this.revokedCertificates.add(r);
        }
    }

    /**
     * Each hash of the encoded certificate is computed at most once per call, on the first entry
     * that needs it, and then reused for later entries.
     */
    @Override
    public boolean isCertificateRevoked(Certificate certificate) {
        try {
            byte[] sha1sum = null;
            byte[] sha256sum = null;

            for (RevokedCertificate revokedCertificate : revokedCertificates) {
                boolean isRevoked = false;
                // Example: an entry with serial 5 and a SHA-1 hash, checked against a certificate
                // with serial 5 but a different SHA-1, passes this test, then fails the hash test
                // and is skipped by continue.
                if (revokedCertificate.getSerialNumber() != null) {
                    // The cast expects an X.509 certificate; anything else throws and lands in the
                    // catch, giving false.
                    X509Certificate cert = (X509Certificate) certificate;
                    if (revokedCertificate.getSerialNumber().equals(cert.getSerialNumber())) {
                        isRevoked = true;
                    } else {
                        continue;
                    }
                }

                if (revokedCertificate.getSha1sum() != null) {
                    if(sha1sum == null) {
                        sha1sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
                    }
                    if (Arrays.equals(sha1sum, revokedCertificate.getSha1sum())) {
                        isRevoked = true;
                    } else {
                        continue;
                    }
                }

                if (revokedCertificate.getSha256sum() != null) {
                    if(sha256sum == null) {
                        sha256sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
                    }
                    if (Arrays.equals(sha256sum, revokedCertificate.getSha256sum())) {
                        isRevoked = true;
                    } else {
                        continue;
                    }
                }

                // This stays false only when the entry set no criterion, because every failed test
                // has already left this iteration via continue.
                if (isRevoked) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Error checking if certificate is revoked", e);
        }
        return false;
    }

    @Override
    public boolean isCertificateRevoked(org.bouncycastle.asn1.x509.Certificate certificate) {
        try {
            byte[] sha1sum = null;
            byte[] sha256sum = null;

            for (RevokedCertificate revokedCertificate : revokedCertificates) {
                boolean isRevoked = false;
                if (revokedCertificate.getSerialNumber() != null) {
                    // Same rules as the Java variant, with the serial read from the value of the
                    // ASN.1 integer.
                    if (revokedCertificate.getSerialNumber().equals(certificate.getSerialNumber().getValue())) {
                        isRevoked = true;
                    } else {
                        continue;
                    }
                }

                if (revokedCertificate.getSha1sum() != null) {
                    if(sha1sum == null) {
                        sha1sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
                    }
                    if (Arrays.equals(sha1sum, revokedCertificate.getSha1sum())) {
                        isRevoked = true;
                    } else {
                        continue;
                    }
                }

                if (revokedCertificate.getSha256sum() != null) {
                    if(sha256sum == null) {
                        sha256sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
                    }
                    if (Arrays.equals(sha256sum, revokedCertificate.getSha256sum())) {
                        isRevoked = true;
                    } else {
                        continue;
                    }
                }

                if (isRevoked) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Error checking if certificate is revoked", e);
        }
        return false;
    }

}
