/*
 * Treats a certificate as revoked when it matches an entry in an in-memory list of revoked
 * certificates. Entries can be matched by serial number or by the SHA-1 or SHA-256 hash of the
 * encoded certificate. The JDK and TLS certificate overloads convert to the BouncyCastle form
 * through a cache and then use the same matching.
 */
package si.elmevo.common.tls;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.certificate.CertificateDataCache;
import si.elmevo.common.utils.HashUtil;

public class ListRevokedCertificateChecker implements RevokedCertificateChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(ListRevokedCertificateChecker.class);

	private List<RevokedCertificate> revokedCertificates = new LinkedList<RevokedCertificate>();
	private CertificateDataCache certificateDataCache = new CertificateDataCache();

	public ListRevokedCertificateChecker() {

	}

	public ListRevokedCertificateChecker(List<RevokedCertificate> revokedCertificates) {
		// The entries are copied into this checker's own list, so later changes to the given list
		// do not affect it.
		this.revokedCertificates.addAll(revokedCertificates);
	}

	public ListRevokedCertificateChecker(RevokedCertificate... revokedCertificate) {
		for (RevokedCertificate r : revokedCertificate) {
			revokedCertificates.add(r);
		}
	}

	public void setRevokedCertificates(List<RevokedCertificate> revokedCertificates) {
		// Appends to the current entries rather than replacing them.
		this.revokedCertificates.addAll(revokedCertificates);
	}

	public void addRevokedCertificate(RevokedCertificate... revokedCertificate) {
		for (RevokedCertificate r : revokedCertificate) {
			revokedCertificates.add(r);
		}
	}

	@Override
	public boolean isCertificateRevoked(Certificate certificate) {
		try {
			// Hashes are computed lazily, at most once per call, and reused for every entry.
			byte[] sha1sum = null;
			byte[] sha256sum = null;
			for (RevokedCertificate revokedCertificate : revokedCertificates) {
				// An entry matches only if every field it sets matches; for example, an entry with
				// serial 5 and a SHA-256 value rejects a certificate with serial 5 but a different
				// hash. An entry with no fields set never matches.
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

	@Override
	public boolean isCertificateRevoked(java.security.cert.Certificate certificate) {
		Certificate cert = certificateDataCache.getX509Certificate(certificate);
		// A certificate that cannot be converted is reported as revoked.
		if (cert == null) {
			return true;
		}
		return isCertificateRevoked(cert);
	}

	@Override
	public boolean isCertificateRevoked(TlsCertificate certificate) {
		Certificate cert = certificateDataCache.getX509Certificate(certificate);
		if (cert == null) {
			return true;
		}
		return isCertificateRevoked(cert);
	}

}
