/*
 * Acts as a JSSE trust manager that checks peer certificate chains with CertificateChainVerifier
 * against a CertificateRepository. A cache of certificate authorities persists between handshakes.
 * Client and server checks share checkChain, which returns the leaf certificate. The server checks
 * that receive a socket or engine then also match the handshake's peer host against the leaf's
 * common name and alternative names. In trustAll mode the chain only has to be non-empty, and
 * hostname checks are skipped.
 */
package si.elmevo.common.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.RegexUtil;
import si.elmevo.common.x509cert.CertificateUtil;

import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;

public class CustomTrustManager extends X509ExtendedTrustManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomTrustManager.class);

	/**
	 * When set, the repository, the verifier and the hostname checks are all bypassed.
	 */
	private boolean trustAll = false;

	private boolean checkDate = true;
	private boolean checkHostname = true;
	private boolean checkSigningFlag = true;

	private RevokedCertificateChecker revokedCertificateChecker;
	private CertificateRepository certificateRepository;

	/**
	 * Lives as long as this instance and is handed to every chain verification, so anything the
	 * verifier stores there is shared across handshakes.
	 */
	private Map<String, X509Certificate> certificateAuthorityCache = new HashMap<String, X509Certificate>();

	/* CONSTRUCTORS */

	public CustomTrustManager() {
	}

	public CustomTrustManager(boolean trustAll) {
		this.trustAll = trustAll;
	}

	public CustomTrustManager(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	/* SETTERS */

	public void setTrustAll(boolean trustAll) {
		this.trustAll = trustAll;
	}

	public void setCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
	}

	public void setCheckHostname(boolean checkHostname) {
		this.checkHostname = checkHostname;
	}

	public void setCheckSigningFlag(boolean checkSigningFlag) {
		this.checkSigningFlag = checkSigningFlag;
	}

	public void setRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
	}

	public void setCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	/* PUBLIC */

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// These overloads have no socket or engine, so no hostname check is possible.
		checkChain(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkChain(chain);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		List<X509Certificate> trustedSigners = new LinkedList<X509Certificate>();
		try {
			// Lists every repository certificate that the revocation checker does not report as
			// revoked. An entry that fails to load is skipped, and if the whole listing fails, for
			// example with no repository set, the array holds whatever had been collected so far,
			// possibly nothing.
			for (String alias : certificateRepository.getAliases()) {
				try {
					X509Certificate certificate = (X509Certificate) certificateRepository.getCertificate(alias);
					if (revokedCertificateChecker != null && revokedCertificateChecker.isCertificateRevoked(certificate)) {
						continue;
					}
					trustedSigners.add(certificate);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			LOGGER.trace("Error fetching accepted issuers", e);
		}
		return trustedSigners.toArray(new X509Certificate[trustedSigners.size()]);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		checkChain(chain);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		checkChain(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
		X509Certificate certificate = checkChain(chain);
		// extra hostname check
		if (!trustAll) {
			// The hostname is checked only for a connected SSLSocket; other socket types, or a
			// null socket, skip it.
			if (checkHostname && socket != null && socket.isConnected() && socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socket;
				SSLSession session = sslSocket.getHandshakeSession();
				if (session == null) {
					throw new CertificateException("No handshake session");
				}
				String hostname = session.getPeerHost();
				if (!verifyHostname(hostname, certificate)) {
					throw new CertificateException("Hostname validation failed");
				}
			}
		}

	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		X509Certificate certificate = checkChain(chain);
		// extra hostname check
		if (!trustAll) {
			if (checkHostname && engine != null) {
				// A missing handshake session is treated as a failure rather than skipping the
				// check.
				SSLSession session = engine.getHandshakeSession();
				if (session == null) {
					throw new CertificateException("No handshake session");
				}
				String hostname = session.getPeerHost();
				if (!verifyHostname(hostname, certificate)) {
					throw new CertificateException("Hostname validation failed");
				}
			}
		}
	}

	/* PROTECTED */

	protected X509Certificate checkChain(X509Certificate[] chain) throws CertificateException {
		// An empty chain is rejected even in trustAll mode.
		if (chain.length < 1) {
			throw new CertificateException("Certificate chain empty");
		}
		if (trustAll) {
			return chain[0];
		}
		// Outside trustAll mode a repository is required. Without one, the chain is rejected here
		// instead of failing inside the verifier.
		if (certificateRepository == null) {
			throw new CertificateException("Certificate repository empty");
		}
		// do verification
		new CertificateChainVerifier()
				.withCheckDate(checkDate)
				.withCheckSigningFlag(checkSigningFlag)
				.withCertificateChain(chain)
				.withRevokedCertificateChecker(revokedCertificateChecker)
				.withCertificateRepository(certificateRepository)
				.withCertificateAuthorityCache(certificateAuthorityCache)
				.check();
		// The leaf, which is the first element, is returned so the server checks can match the
		// hostname against it.
		return chain[0];
	}

	public boolean verifyHostname(String hostname, X509Certificate certificate) {
		try {
			// brackets are used for ipv6
			if (hostname.startsWith("[") && hostname.endsWith("]")) {
				// For example, "[::1]" becomes "::1" before matching.
				hostname = hostname.substring(1, hostname.length() - 1);
			}
			// generate common name regex
			X500Name name = CertificateUtil.getName((X509CertImpl) certificate);
			String commonName = name.getCommonName();
			// The common name is turned into a regex by RegexUtil. Both the hostname and the regex
			// are lower-cased, so the match ignores case.
			String regex = RegexUtil.createWildcardRegex(commonName);
			// try to match common name
			if (hostname.toLowerCase().matches(regex.toLowerCase())) {
				return true;
			}
			// try to match all alternative names
			List<String> alternativeNames = CertificateUtil.getAlternativeNames(certificate);
			// Each subject alternative name is tried the same way, and the first match accepts the
			// host.
			for (String alternativeName : alternativeNames) {
				String alternativeRegex = RegexUtil.createWildcardRegex(alternativeName);
				if (hostname.toLowerCase().matches(alternativeRegex.toLowerCase())) {
					return true;
				}
			}
			// verification failed
			return false;
		} catch (Exception e) {
			// Any failure, such as a null hostname or a certificate that is not an X509CertImpl,
			// counts as a mismatch and makes the caller throw.
			LOGGER.error("Error checking hostname", e);
			return false;
		}
	}

}
