/*
 * Builds one shared revocation checker when the class loads, filling its list from two files under
 * the running Java installation's lib/security directory, and answers whether a certificate
 * matches any listed entry. The static block runs both loaders against one list and wraps it in
 * the single instance that getSystemRevokedCertificateChecker returns. Both isCertificateRevoked
 * overloads use the same matching rule, one for java.security certificates and one for Bouncy
 * Castle ASN.1 certificates. They hash the encoded certificate only when an entry needs it and
 * report false on any error.
 */
package si.elmevo.common.ssl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.HashUtil;

public class SystemRevokedCertificateChecker implements RevokedCertificateChecker, BcRevokedCertificateChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemRevokedCertificateChecker.class);

    /**
     * Set once by the static block below, which runs before any caller can reach the getter.
     */
    private static SystemRevokedCertificateChecker systemRevokedCertificateChecker;

    static {
        // Both loaders append to this list. A loader that fails part way keeps what it added
        // before the failure, and the other loader still runs.
        List<RevokedCertificate> revokedCertificates = new LinkedList<>();

        loadBlacklist(revokedCertificates);
        loadBlacklistedCerts(revokedCertificates);

        systemRevokedCertificateChecker = new SystemRevokedCertificateChecker(revokedCertificates);
    }

    private List<RevokedCertificate> revokedCertificates;

    /**
     * Adds one hash-only entry for each digest line and ignores every other line. A missing or
     * unreadable file is logged and leaves the list as it was. Errors while closing are swallowed,
     * including the case where the reader was never opened.
     */
    private static void loadBlacklist(List<RevokedCertificate> revokedCertificates) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            File file = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
                    + File.separator + "blacklist");
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = reader.readLine();
            while (line != null) {
                if (line.startsWith("SHA1-Digest-Manifest:")) {
                    // 21 is the length of the prefix SHA1-Digest-Manifest:, so the rest of the
                    // line is the Base64 digest; 24 below is the length of the SHA-256 prefix.
                    String base64 = line.substring(21).trim();
                    byte[] sha1 = ByteUtil.fromBase64String(base64);
                    revokedCertificates.add(new RevokedCertificate(null, sha1, null));
                } else if (line.startsWith("SHA-256-Digest-Manifest:")) {
                    String base64 = line.substring(24).trim();
                    byte[] sha256 = ByteUtil.fromBase64String(base64);
                    revokedCertificates.add(new RevokedCertificate(null, null, sha256));
                }

                line = reader.readLine();
            }
        } catch (Exception e) {
            LOGGER.error("Error loading system blacklist", e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * An Algorithm= line switches how the lines after it are read, and every other non-blank line
     * is a hex digest under the current algorithm. Digests that come before any Algorithm= line
     * count as SHA-256. For example, Algorithm=SHA1 followed by a 40-digit hex line adds one entry
     * with only the SHA-1 slot set.
     */
    private static void loadBlacklistedCerts(List<RevokedCertificate> revokedCertificates) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            File file = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security"
                    + File.separator + "blocked.certs");
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String algorithm = "SHA-256";

            String line = reader.readLine();
            while (line != null) {
                // Each line is trimmed and compared without regard to case, so algorithm=sha1 also
                // switches the mode.
                if (!line.trim().isEmpty()) {
                    if (line.trim().equalsIgnoreCase("Algorithm=SHA-256")) {
                        algorithm = "SHA-256";
                    } else if (line.trim().equalsIgnoreCase("Algorithm=SHA1")) {
                        algorithm = "SHA1";
                    } else if ("SHA-256".equals(algorithm)) {
                        // A hex decode failure jumps to the catch below and stops reading this
                        // file, but entries already added stay in the list.
                        byte[] sha256 = ByteUtil.fromHexString(line.trim());
                        revokedCertificates.add(new RevokedCertificate(null, null, sha256));
                    } else if ("SHA1".equals(algorithm)) {
                        byte[] sha1 = ByteUtil.fromHexString(line.trim());
                        revokedCertificates.add(new RevokedCertificate(null, sha1, null));
                    }
                }

                line = reader.readLine();
            }
        } catch (Exception e) {
            LOGGER.error("Error loading system blacklisted certs", e);
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

    }

    public static SystemRevokedCertificateChecker getSystemRevokedCertificateChecker() {
        return systemRevokedCertificateChecker;
    }

    private SystemRevokedCertificateChecker(List<RevokedCertificate> revokedCertificates) {
        this.revokedCertificates = revokedCertificates;
    }

    /**
     * An entry matches only if it sets at least one criterion and every criterion it sets equals
     * the certificate's value. Any mismatch moves on to the next entry with continue. The first
     * matching entry returns true, and an empty list returns false.
     */
    @Override
    public boolean isCertificateRevoked(Certificate certificate) {
        if (revokedCertificates == null) {
            return false;
        }
        try {
            // Each digest is computed at most once per call, on the first entry that needs it, and
            // reused for later entries.
            byte[] sha1sum = null;
            byte[] sha256sum = null;

            for (RevokedCertificate revokedCertificate : revokedCertificates) {
                // Stays false for an entry with no criteria set, so such an entry never matches.
                boolean isRevoked = false;

                if (revokedCertificate.getSerialNumber() != null) {
                    // The cast assumes an X.509 certificate; any other type throws, and the catch
                    // below turns that into false.
                    X509Certificate cert = (X509Certificate) certificate;
                    if (!revokedCertificate.getSerialNumber().equals(cert.getSerialNumber())) {
                        continue;
                    }
                    isRevoked = true;
                }

                if (revokedCertificate.getSha1sum() != null) {
                    if (sha1sum == null) {
                        sha1sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
                    }
                    if (!Arrays.equals(sha1sum, revokedCertificate.getSha1sum())) {
                        continue;
                    }
                    isRevoked = true;
                }
                if (revokedCertificate.getSha256sum() != null) {
                    if (sha256sum == null) {
                        sha256sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
                    }
                    if (!Arrays.equals(sha256sum, revokedCertificate.getSha256sum())) {
                        continue;
                    }
                    isRevoked = true;
                }

                if (isRevoked) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            // Encoding or hashing errors are logged and reported as not revoked.
            LOGGER.error("Error checking if certificate is revoked", e);
            return false;
        }
    }

    /**
     * Uses the same rule as the overload above, taking the serial number from the ASN.1 structure.
     */
    @Override
    public boolean isCertificateRevoked(org.bouncycastle.asn1.x509.Certificate certificate) {
        if (revokedCertificates == null) {
            return false;
        }
        try {
            byte[] sha1sum = null;
            byte[] sha256sum = null;

            for (RevokedCertificate revokedCertificate : revokedCertificates) {
                boolean isRevoked = false;

                if (revokedCertificate.getSerialNumber() != null) {
                    if (!revokedCertificate.getSerialNumber().equals(certificate.getSerialNumber().getValue())) {
                        continue;
                    }
                    isRevoked = true;
                }

                if (revokedCertificate.getSha1sum() != null) {
                    if (sha1sum == null) {
                        sha1sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
                    }
                    if (!Arrays.equals(sha1sum, revokedCertificate.getSha1sum())) {
                        continue;
                    }
                    isRevoked = true;
                }
                if (revokedCertificate.getSha256sum() != null) {
                    if (sha256sum == null) {
                        sha256sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
                    }
                    if (!Arrays.equals(sha256sum, revokedCertificate.getSha256sum())) {
                        continue;
                    }
                    isRevoked = true;
                }

                if (isRevoked) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            LOGGER.error("Error checking if certificate is revoked", e);
            return false;
        }
    }

}
