/*
 * Validates peer certificate chains for the JDK TLS stack by handing them to a
 * CertificateChainVerifier set up from this object's flags, repository and revocation checker.
 * Every checkClientTrusted and checkServerTrusted overload goes through checkChain, which rejects
 * empty chains and returns the leaf certificate. The server overloads that receive a socket or
 * engine then compare the handshake's peer host with that leaf via verifyHostname. The authority
 * map and the certificate data cache live as long as the instance and are passed to every
 * verification, so lookups made in one handshake serve later ones.
 */
package si.elmevo.common.security;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

import org.bouncycastle.asn1.x509.Certificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.certificate.CertificateChainVerifier;
import si.elmevo.common.certificate.CertificateData;
import si.elmevo.common.certificate.CertificateDataCache;
import si.elmevo.common.certificate.CertificateRepository;
import si.elmevo.common.certificate.KeystoreCertificateRepository;
import si.elmevo.common.tls.RevokedCertificateChecker;
import si.elmevo.common.tls.SystemTrustStore;
import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.RegexUtil;

public class TrustManager extends X509ExtendedTrustManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(TrustManager.class);

	/**
	 * These flags are read on every check, so a setter takes effect from the next call on.
	 */
	private boolean checkDate = true;
	private boolean checkHostname = true;
	private boolean checkSigningFlag = true;
	/**
	 * When null, getAcceptedIssuers does no revocation filtering and the verifier receives null.
	 */
	private RevokedCertificateChecker revokedCertificateChecker;
	private CertificateRepository certificateRepository;

	/**
	 * Passed by reference to each CertificateChainVerifier, so it is shared by all calls on this
	 * instance; HashMap is not synchronized.
	 */
	private Map<String, List<Certificate>> certificateAuthorityCache = new HashMap<>();
	private CertificateDataCache certificateDataCache = new CertificateDataCache();

	public TrustManager() {
		// Default trust anchors come from the platform trust store, wrapped as a repository.
		this.certificateRepository = new KeystoreCertificateRepository(SystemTrustStore.getSystemTrustStore());
	}

	public TrustManager(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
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

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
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
			// Each alias is loaded in its own try, so a certificate that cannot be read or cast to
			// X509Certificate is skipped and the rest are still returned; a failure listing the
			// aliases yields whatever was collected so far, logged at trace level.
			for (String alias : certificateRepository.getAliases()) {
				try {
					X509Certificate certificate = (X509Certificate) certificateRepository.getCertificate(alias);

					// Revoked trust anchors are left out of the advertised issuer list.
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
		// The hostname is checked only when a connected SSLSocket is given; for a plain or
		// unconnected socket the chain check alone decides.
		if (checkHostname && socket != null && socket.isConnected() && (socket instanceof SSLSocket)) {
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

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		X509Certificate certificate = checkChain(chain);
		// Unlike the socket overload, any non-null engine triggers the hostname check.
		if (checkHostname && engine != null) {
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

	protected X509Certificate checkChain(X509Certificate[] chain) throws CertificateException {
		// An empty chain would leave no leaf to return, so it is rejected before the verifier
		// runs.
		if (chain.length < 1) {
			throw new CertificateException("Certificate chain empty");
		}
		if (certificateRepository == null) {
			throw new CertificateException("Certificate repository empty");
		}
		// The verifier takes a list of the base certificate type, so the array is copied element
		// by element in chain order.
		List<java.security.cert.Certificate> certificateList = new ArrayList<>(chain.length);
		for (X509Certificate cert : chain) {
			certificateList.add(cert);
		}
		new CertificateChainVerifier()
				.withCertificateDataCache(certificateDataCache)
				.withCheckDate(checkDate)
				.withCheckSigningFlag(checkSigningFlag)
				.withCertificates(certificateList)
				.withRevokedCertificateChecker(revokedCertificateChecker)
				.withCertificateRepository(certificateRepository)
				.withCertificateAuthorityCache(certificateAuthorityCache)
				.check();
		// The first element is taken as the peer's own certificate, and it is what the hostname
		// check compares against.
		return chain[0];
	}

	public boolean verifyHostname(String hostname, X509Certificate certificate) {
		try {
			// A bracketed IPv6 literal such as [::1] is compared as ::1.
			if (hostname.startsWith("[") && hostname.endsWith("]")) {
				hostname = hostname.substring(1, hostname.length() - 1);
			}
			CertificateData certificateData = getCertificateData(certificate);
			String commonName = certificateData.getCommonName();
			// The common name is tried first: a wildcard pattern is built from it and both sides
			// are lowercased, so Host.Example.COM matches a common name of host.example.com.
			String regex = RegexUtil.createWildcardRegex(commonName);
			if (hostname.toLowerCase().matches(regex.toLowerCase())) {
				return true;
			}
			// If the common name does not match, each alternative hostname is tried in turn and
			// the first match wins.
			Collection<String> hostnames = certificateData.getHostnames();
			if (CollectionUtil.isNotEmpty(hostnames)) {
				for (String alternativeName : hostnames) {
					String alternativeRegex = RegexUtil.createWildcardRegex(alternativeName);
					if (hostname.toLowerCase().matches(alternativeRegex.toLowerCase())) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			LOGGER.error("Error checking hostname", e);
			return false;
		}
	}

	protected CertificateData getCertificateData(java.security.cert.Certificate certificate) {
		return certificateDataCache.getCertificateData(certificate);
	}

}
