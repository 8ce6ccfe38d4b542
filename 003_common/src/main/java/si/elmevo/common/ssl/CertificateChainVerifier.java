/*
 * Verifies an X.509 certificate chain set up through the chained with-methods and then check().
 * check runs, in order, the validity dates of every certificate, revocation of every certificate,
 * each certificate's signature against the next one's key, and finally a trusted signer for the
 * last certificate, taken from the issuer-keyed cache or found by trying every certificate in the
 * repository. Any failure throws CertificateException and success returns normally; a signer found
 * in the repository is added to the cache for later checks.
 */
package si.elmevo.common.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.x509cert.CertificateUtil;

/**
 * Checks a certificate chain (each certificate signed by the next) for dates, revocation and
 * signatures, then the last certificate against a signer from the cache or the repository.
 */
public class CertificateChainVerifier {

	private static final Logger log = LoggerFactory.getLogger(CertificateChainVerifier.class);

	private boolean checkDate = true;
	private boolean checkSigningFlag = true;
	/**
	 * When true, check stops after the chain's own signatures and no trusted signer is looked up.
	 */
	private boolean noCaCheck = false;
	/**
	 * Dates to check validity at: null means the current time, otherwise every certificate must be
	 * valid at each given date.
	 */
	private Calendar[] calendars;
	private List<X509Certificate> chain;
	private RevokedCertificateChecker revokedCertificateChecker;
	private CertificateRepository certificateRepository;
	/**
	 * Keyed by the issuer name string; every access here locks the map itself, so one map can be
	 * shared by verifiers on several threads.
	 */
	private Map<String, X509Certificate> certificateAuthorityCache;

	public CertificateChainVerifier withCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
		return this;
	}

	public CertificateChainVerifier withCheckSigningFlag(boolean checkSigningFlag) {
		this.checkSigningFlag = checkSigningFlag;
		return this;
	}

	public CertificateChainVerifier withNoCaCheck(boolean noCaCheck) {
		this.noCaCheck = noCaCheck;
		return this;
	}

	public CertificateChainVerifier withCalendars(Calendar[] calendars) {
		this.calendars = calendars;
		return this;
	}

	public CertificateChainVerifier withCertificate(X509Certificate certificate) {
		this.chain = Collections.singletonList(certificate);
		return this;
	}

	public CertificateChainVerifier withCertificateChain(List<X509Certificate> chain) {
		this.chain = chain;
		return this;
	}

	public CertificateChainVerifier withCertificateChain(X509Certificate[] chain) {
		// Arrays.asList is a view of the array, so changing the array afterwards changes the
		// chain.
		this.chain = Arrays.asList(chain);
		return this;
	}

	public CertificateChainVerifier withRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
		return this;
	}

	public CertificateChainVerifier withCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
		return this;
	}

	public CertificateChainVerifier withCertificateAuthorityCache(Map<String, X509Certificate> certificateAuthorityCache) {
		this.certificateAuthorityCache = certificateAuthorityCache;
		return this;
	}

	public void check() throws CertificateException {
		// Do we have certificate at the end of the chain?
		if ((chain == null) || (chain.size() < 1)) throw new CertificateException("Certificate chain empty");

		// Check if all chain is in date.
		if (checkDate) {
			for (X509Certificate certificate : chain) {
				checkValidity(certificate);
			}
		}

		// Check if any of the certificates is revoked.
		for (X509Certificate certificate : chain) {
			if (isRevoked(certificate)) {
				throw new CertificateException("Certificate revoked");
			}
		}

		// Verify chain.
		try {
			// For a chain of leaf, intermediate and root, i = 0 verifies the leaf with the
			// intermediate's key and i = 1 the intermediate with the root's key; the last
			// certificate is left for the signer lookup.
			for (int i=0; i<(chain.size()-1); i++) {
				// Unless checkSigningFlag is off, each issuing certificate must be marked for
				// signing as CertificateUtil.isUsedForSigning decides.
				if (checkSigningFlag && !CertificateUtil.isUsedForSigning(chain.get(i+1))) {
					throw new CertificateException("Certificate is not verified for signing");
				}

				chain.get(i).verify(chain.get(i+1).getPublicKey());
			}
		}
		catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Certificate chain is not valid", e);

			// The cause is logged at trace level only; the thrown exception carries a generic
			// message.
			throw new CertificateException("Certificate chain is not valid");
		}

		if (noCaCheck) return;

		X509Certificate last = chain.get(chain.size()-1);
		// The issuer name is the cache key, so a cached signer is tried only for certificates with
		// the same issuer name.
		String issuer = last.getIssuerX500Principal().getName();

		// First look for the signer in the cache.
		if (certificateAuthorityCache != null) {
			X509Certificate signer;
			synchronized (certificateAuthorityCache) {
				signer = certificateAuthorityCache.get(issuer);
			}

			// A cached signer that no longer verifies falls through to the repository search,
			// whose result then replaces the cache entry.
			if ((signer != null) && isSigner(signer, last)) return;
		}

		// Without a repository, a chain not anchored through the cache is rejected.
		if (certificateRepository == null) throw new CertificateException("Certificate repository empty");

		// Lastly check if any signer in repository verifies certificate.
		try {
			// Every alias is tried in turn; one whose certificate cannot be read or cast is
			// skipped by the empty catch.
			for (String alias : certificateRepository.getAliases()) {
				try {
					X509Certificate signer = (X509Certificate)certificateRepository.getCertificate(alias);

					if (isSigner(signer, last)) {
						if (certificateAuthorityCache != null) {
							synchronized (certificateAuthorityCache) {
								certificateAuthorityCache.put(issuer, signer);
							}
						}

						return;
					}
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Error checking certificate repository", e);
		}

		// Reached when neither the cache nor any repository certificate verifies the last
		// certificate, including when the repository has no aliases.
		throw new CertificateException("Certificate is not trustworthy");
	}

	/**
	 * A candidate counts only if it is in date when checkDate is set, not revoked, and its public
	 * key verifies the certificate's signature; any exception means it does not.
	 */
	private boolean isSigner(X509Certificate signer, X509Certificate certificate) {
		try {
			if (checkDate) checkValidity(signer);

			if (isRevoked(signer)) return false;

			certificate.verify(signer.getPublicKey());

			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	private void checkValidity(X509Certificate certificate) throws CertificateException {
		if (calendars == null) {
			certificate.checkValidity();
		}
		else {
			for (Calendar calendar : calendars) {
				// With two calendars, say a signing date and now, both dates must fall within the
				// certificate's validity period.
				certificate.checkValidity(calendar.getTime());
			}
		}
	}

	private boolean isRevoked(X509Certificate certificate) {
		// Without a checker no certificate is ever reported as revoked.
		return (revokedCertificateChecker != null) && revokedCertificateChecker.isCertificateRevoked(certificate);
	}
}
