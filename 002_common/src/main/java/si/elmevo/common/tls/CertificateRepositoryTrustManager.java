/*
 * Decides whether a peer chain from BouncyCastle TLS is trusted by running it through a
 * CertificateChainVerifier built from the flags, repository and revocation checker held here.
 * checkCertificateTrusted wraps any verifier failure in a CertificateException. getAcceptedIssuers
 * lists the repository's certificates minus revoked ones. The authority cache persists across
 * calls on the same instance.
 */
package si.elmevo.common.tls;

import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.crypto.TlsCertificate;

import si.elmevo.common.certificate.CertificateChainVerifier;
import si.elmevo.common.certificate.CertificateRepository;

public class CertificateRepositoryTrustManager implements TrustManager {

	private boolean allowSelfSign = false;
	private boolean checkDate = true;
	private boolean checkHostname = true;
	private boolean checkSigningFlag = true;
	private CertificateRepository certificateRepository;
	private RevokedCertificateChecker revokedCertificateChecker;

	/**
	 * Passed by reference to every verifier, so authority lookups are kept between calls; it is a
	 * plain HashMap.
	 */
	private Map<String, List<Certificate>> certificateAuthorityCache = new HashMap<>();

	public CertificateRepositoryTrustManager() {

	}

	public CertificateRepositoryTrustManager(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	public CertificateRepository getCertificateRepository() {
		return certificateRepository;
	}

	public void setCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	public RevokedCertificateChecker getRevokedCertificateChecker() {
		return revokedCertificateChecker;
	}

	public void setRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
	}

	public boolean isAllowSelfSign() {
		return allowSelfSign;
	}

	public void setAllowSelfSign(boolean allowSelfSign) {
		this.allowSelfSign = allowSelfSign;
	}

	public boolean isCheckDate() {
		return checkDate;
	}

	public void setCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
	}

	public boolean isCheckHostname() {
		return checkHostname;
	}

	public void setCheckHostname(boolean checkHostname) {
		this.checkHostname = checkHostname;
	}

	public boolean isCheckSigningFlag() {
		return checkSigningFlag;
	}

	public void setCheckSigningFlag(boolean checkSigningFlag) {
		this.checkSigningFlag = checkSigningFlag;
	}

	@Override
	public void checkCertificateTrusted(TlsCertificate[] chain) throws CertificateException {
		// An empty chain or a missing repository fails before any verifier is built.
		if (chain.length < 1) {
			throw new CertificateException("Certificate chain empty");
		}
		if (getCertificateRepository() == null) {
			throw new CertificateException("Certificate repository empty");
		}
		try {
			// The allowSelfSign flag, false by default, is passed on here with the other flags.
			new CertificateChainVerifier()
					.withAllowSelfSign(isAllowSelfSign())
					.withCheckDate(isCheckDate())
					.withCheckSigningFlag(isCheckSigningFlag())
					.withCertificate(chain)
					.withRevokedCertificateChecker(getRevokedCertificateChecker())
					.withCertificateRepository(getCertificateRepository())
					.withCertificateAuthorityCache(certificateAuthorityCache)
					.check();
		} catch (Exception e) {
			// Any exception, checked or runtime, is rewrapped, so callers see only
			// CertificateException with the cause attached.
			throw new CertificateException("Certificate check failed", e);
		}
	}

	@Override
	public List<Certificate> getAcceptedIssuers() {
		List<Certificate> trustedSigners = new LinkedList<>();
		// With no repository the result is an empty list rather than an exception.
		if (getCertificateRepository() == null) {
			return trustedSigners;
		}
		for (String alias : getCertificateRepository().getAliases()) {
			Certificate certificate = getCertificateRepository().getX509Certificate(alias);
			// When no revocation checker is set, every repository certificate is returned.
			if (getRevokedCertificateChecker() != null && getRevokedCertificateChecker().isCertificateRevoked(certificate)) {
				continue;
			}
			trustedSigners.add(certificate);
		}
		return trustedSigners;
	}

}
