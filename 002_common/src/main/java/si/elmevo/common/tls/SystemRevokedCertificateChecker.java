/*
 * Builds a revocation list from the JRE security directory once, when the class loads, and checks
 * certificates against it through one shared instance. The static initializer runs two parsers
 * over the same two candidate files and gathers their entries into a single list, which the
 * private constructor hands to the singleton. JDK and TLS certificates are first converted to
 * Bouncy Castle ASN.1 certificates through a per-instance cache. They are then matched by serial
 * number and by SHA-1 and SHA-256 digests of their encoding, computed only when needed.
 */
package si.elmevo.common.tls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.certificate.CertificateDataCache;
import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.HashUtil;

public class SystemRevokedCertificateChecker implements RevokedCertificateChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemRevokedCertificateChecker.class);

    /**
     * Both loaders try each of these names under java.home/lib/security, and any file that is
     * missing or unreadable is skipped.
     */
    private static final String[] BLACK_LIST_FILE_NAMES = { "blocked.certs", "blacklisted.certs" };

    private static SystemRevokedCertificateChecker systemRevokedCertificateChecker;

    static {
        List<RevokedCertificate> revokedCertificates = new LinkedList<RevokedCertificate>();
        loadBlacklist(revokedCertificates);
        loadBlacklistedCerts(revokedCertificates);
        systemRevokedCertificateChecker = new SystemRevokedCertificateChecker(revokedCertificates);
    }

    // Reads base64 manifest digest lines from the JRE security files.
    private static void loadBlacklist(List<RevokedCertificate> revokedCertificates) {
        for (String fileName : BLACK_LIST_FILE_NAMES) {
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                File file = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + fileName);
                if (!file.exists() || !file.canRead())
                    continue;
                inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.startsWith("SHA1-Digest-Manifest:")) {
                        // Each offset equals the length of the matched prefix and leaves only the
                        // base64 value, so a line "SHA1-Digest-Manifest: abc=" yields "abc=".
                        String base64 = line.substring(21).trim();
                        byte[] sha1 = ByteUtil.fromBase64String(base64);
                        // Only the digest is known, so the serial number stays null and matching
                        // relies on the hash alone.
                        revokedCertificates.add(new RevokedCertificate(null, sha1, null));
                    } else if (line.startsWith("SHA-256-Digest-Manifest:")) {
                        String base64 = line.substring(24).trim();
                        byte[] sha256 = ByteUtil.fromBase64String(base64);
                        revokedCertificates.add(new RevokedCertificate(null, null, sha256));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error loading system blacklist", e);
            } finally {
                // Closing ignores every exception, including the NullPointerException raised when
                // the file was skipped before the streams were opened.
                try { reader.close(); } catch (Exception e) {}
                try { inputStream.close(); } catch (Exception e) {}
            }
        }
    }

    // Reads hex fingerprints, switching hash type on "Algorithm=" lines.
    private static void loadBlacklistedCerts(List<RevokedCertificate> revokedCertificates) {
        for (String fileName : BLACK_LIST_FILE_NAMES) {
            InputStream inputStream = null;
            BufferedReader reader = null;
            try {
                File file = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + fileName);
                if (!file.exists() || !file.canRead())
                    continue;
                inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                // The algorithm resets to SHA-256 for each file, so fingerprints before any
                // Algorithm= line are read as SHA-256. The setting then holds until the next
                // Algorithm= line.
                String algorithm = "SHA-256";

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (line.trim().isEmpty()) {
                        continue;
                    } else if (line.trim().equalsIgnoreCase("Algorithm=SHA-256")) {
                        algorithm = "SHA-256";
                    } else if (line.trim().equalsIgnoreCase("Algorithm=SHA1")) {
                        algorithm = "SHA1";
                    } else if ("SHA-256".equals(algorithm)) {
                        byte[] sha256 = ByteUtil.fromHexString(line.trim());
                        revokedCertificates.add(new RevokedCertificate(null, null, sha256));
                    } else if ("SHA1".equals(algorithm)) {
                        byte[] sha1 = ByteUtil.fromHexString(line.trim());
                        revokedCertificates.add(new RevokedCertificate(null, sha1, null));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error loading system blacklisted certs", e);
            } finally {
                try { reader.close(); } catch (Exception e) {}
                try { inputStream.close(); } catch (Exception e) {}
            }
        }
    }

    /**
     * Used only to convert JDK and TLS certificates to the ASN.1 form, and shared by all callers
     * of the singleton.
     */
    private CertificateDataCache certificateDataCache = new CertificateDataCache();
    private List<RevokedCertificate> revokedCertificates;

    public static SystemRevokedCertificateChecker getSystemRevokedCertificateChecker() {
        return systemRevokedCertificateChecker;
    }

    private SystemRevokedCertificateChecker(List<RevokedCertificate> revokedCertificates) {
        this.revokedCertificates = revokedCertificates;
    }

    @Override
    public boolean isCertificateRevoked(Certificate certificate) {
        // A certificate the cache cannot convert is treated as revoked rather than passed.
        org.bouncycastle.asn1.x509.Certificate cert = certificateDataCache.getX509Certificate(certificate);
        if (cert == null) {
            return true;
        } else {
            return isCertificateRevoked(cert);
        }
    }

    /**
     * An entry matches only when every non-null field it has equals the certificate's value, and
     * an entry whose fields are all null never matches. For example, an entry with serial 5 and a
     * SHA-1 digest does not match a certificate with serial 5 but a different SHA-1 digest.
     */
    @Override
    public boolean isCertificateRevoked(org.bouncycastle.asn1.x509.Certificate certificate) {
        if (revokedCertificates == null)
            return false;

        try {
            // Each digest is computed at most once per call, and only when some entry carries that
            // field; it is then reused for the remaining entries.
            byte[] sha1sum = null;
            byte[] sha256sum = null;
            for (RevokedCertificate revokedCertificate : revokedCertificates) {
                boolean isRevoked = false;

                if (revokedCertificate.getSerialNumber() != null) {
                    if (revokedCertificate.getSerialNumber().equals(certificate.getSerialNumber().getValue()))
                        isRevoked = true;
                    else
                        continue;
                }

                if (revokedCertificate.getSha1sum() != null) {
                    if (sha1sum == null) {
                        sha1sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA1);
                    }
                    if (!Arrays.equals(sha1sum, revokedCertificate.getSha1sum()))
                        continue;
                    isRevoked = true;
                }

                if (revokedCertificate.getSha256sum() != null) {
                    if (sha256sum == null) {
                        sha256sum = HashUtil.generateHash(certificate.getEncoded(), HashUtil.HashType.SHA256);
                    }
                    if (!Arrays.equals(sha256sum, revokedCertificate.getSha256sum()))
                        continue;
                    isRevoked = true;
                }

                if (isRevoked)
                    return true;
            }

            // Reached when no entry matched, which includes an empty list.
            return false;
        } catch (Exception e) {
            // Any failure while hashing or reading the certificate is logged and reported as not
            // revoked.
            LOGGER.error("Error checking if certificate is revoked", e);
            return false;
        }
    }

    @Override
    public boolean isCertificateRevoked(TlsCertificate certificate) {
        // Follows the same conversion rule as the JDK overload: a certificate with no ASN.1 form
        // counts as revoked.
        org.bouncycastle.asn1.x509.Certificate cert = certificateDataCache.getX509Certificate(certificate);
        if (cert == null) {
            return true;
        } else {
            return isCertificateRevoked(cert);
        }
    }

}
