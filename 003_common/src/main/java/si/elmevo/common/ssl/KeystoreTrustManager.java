/*
 * Decides whether client and server certificate chains are trusted, using a KeyStore of signers
 * that defaults to the system trust store. Every check method calls checkChain. checkChain applies
 * optional validity dates and the revocation hook, then requires each certificate to be signed by
 * the next one, which must be allowed to sign. Finally it requires some truststore entry to verify
 * the top certificate. The server checks that receive a socket or engine also match the
 * handshake's peer host against the common name and alternative names, using wildcard patterns.
 * trustAll bypasses all of this.
 */
package si.elmevo.common.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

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

public class KeystoreTrustManager extends X509ExtendedTrustManager {

	private static final Logger log = LoggerFactory.getLogger(KeystoreTrustManager.class);
	
	/**
	 * Defaults: full checking, date checks on, hostname checks on.
	 */
	private boolean trustAll = false;
	private boolean checkDate = true;
	private boolean checkHostname = true;
	private KeyStore trustStore;
	
	public KeystoreTrustManager() {
		// Without an explicit store, the system trust store supplies the signers.
		trustStore = SystemTrustStore.getSystemTrustStore();
	}
	
	public KeystoreTrustManager(boolean trustAll) {
		this.trustAll = trustAll;
		
		trustStore = SystemTrustStore.getSystemTrustStore();
	}
	
	/**
	 * A null store is accepted here, but then checkChain throws "Truststore empty".
	 */
	public KeystoreTrustManager(KeyStore trustStore) {
		this.trustStore = trustStore;
	}
	
	public KeystoreTrustManager(KeyStore trustStore, boolean checkDate) {
		this.trustStore = trustStore;
		this.checkDate = checkDate;
	}
	
	public KeystoreTrustManager(KeyStore trustStore, boolean checkDate, boolean checkHostname) {
		this.trustStore = trustStore;
		this.checkDate = checkDate;
		this.checkHostname = checkHostname;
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
		// Entries whose certificate cannot be read or cast are skipped individually. An error
		// listing the aliases yields whatever was collected so far.
		List<X509Certificate> trustedSigners = new LinkedList<X509Certificate>();
		
		// Add all trusted certificates.
		try {
			Enumeration<String> aliasEnumerator = trustStore.aliases();
			
			while (aliasEnumerator.hasMoreElements()) {
				String alias = aliasEnumerator.nextElement();
				
				try {
					X509Certificate certificate = (X509Certificate) trustStore.getCertificate(alias);
					
					trustedSigners.add(certificate);
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Error fetching accpeted issuers", e);
		}
		
		return trustedSigners.toArray(new X509Certificate[0]);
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
		
		// Check also the hostname?
		if (!trustAll && checkHostname && (socket != null) && socket.isConnected() && (socket instanceof SSLSocket)) {
			SSLSocket sslSocket = (SSLSocket)socket;
			
			// Certificate checks run during the handshake, so the session being negotiated is read
			// through getHandshakeSession.
			SSLSession session = sslSocket.getHandshakeSession();

			if (session == null) throw new CertificateException("No handshake session");
	 
			String hostname = session.getPeerHost();
			
			if (!verifyHostname(hostname, certificate)) {
				throw new CertificateException("Hostname validation failed");
			}
	 
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
		X509Certificate certificate = checkChain(chain);
		
		// Check also the hostname?
		if (!trustAll && checkHostname && (engine != null)) {
			SSLSession session = engine.getHandshakeSession();

			if (session == null) throw new CertificateException("No handshake session");
			
			String hostname = session.getPeerHost();
			
			if (!verifyHostname(hostname, certificate)) {
				throw new CertificateException("Hostname validation failed");
			}
		}
	}
	
	private X509Certificate checkChain(X509Certificate[] chain) throws CertificateException {
		// With trustAll, the first certificate is returned without any checking.
		if (trustAll) return chain[0];
		
		if (trustStore == null) throw new CertificateException("Truststore empty");
		
		// Do we have certificate at the end of the chain?
		if (chain.length < 1) throw new CertificateException("Certificate chain empty"); 
		
		// Check if all chanin is in date.
		if (checkDate) {
			for (X509Certificate certificate : chain) { 
				certificate.checkValidity();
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
			// For [leaf, intermediate, root], step 0 requires the intermediate to allow signing
			// and to verify the leaf. Step 1 does the same for root and intermediate. A
			// one-certificate chain skips the loop.
			for (int i=0; i<(chain.length-1); i++) {
				if (!CertificateUtil.isUsedForSigning(chain[i+1])) {
					throw new CertificateException("Certificate is not verified for signing");
				}
				
				chain[i].verify(chain[i+1].getPublicKey());
			}
		}
		catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Certificate chain is not valid", e);
			
			throw new CertificateException("Certificate chain is not valid");
		}
		
		// Lastly check if any signer in truststore verifies certificate.
		try {
			// The search stops at the first signer whose key verifies the top certificate. An
			// expired signer, a revoked signer, a non-certificate entry or a wrong key is
			// swallowed by the inner catch, and the search moves to the next alias.
			Enumeration<String> aliasEnumerator = trustStore.aliases();
			
			while (aliasEnumerator.hasMoreElements()) {
				String alias = aliasEnumerator.nextElement();
				
				try {
					X509Certificate signer = (X509Certificate)trustStore.getCertificate(alias);
					
					if (checkDate) signer.checkValidity();
					
					// Check if revocated.
					if (isRevoked(signer)) {
						throw new CertificateException("Certificate revoked");
					}
					
					chain[chain.length-1].verify(signer.getPublicKey());
					
					return chain[0];
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) {
			if (log.isTraceEnabled()) log.trace("Error checking system CA keytore", e);
		}
		
		// Reached when no truststore entry verified the top certificate, including when the store
		// is empty.
		throw new CertificateException("Certificate is not trustvorthy");
	}
	
	/**
	 * Returns false for every certificate, so the revocation steps in checkChain never reject
	 * anything. Being public and non-final, it can be overridden.
	 */
	public boolean isRevoked(X509Certificate certificate) {
		// Always ok.
		
		return false;
	}
	
	public boolean verifyHostname(String hostname, X509Certificate certificate) {
		try {
			// A bracketed IPv6 literal is unwrapped before matching, for example "[::1]" becomes
			// "::1".
			if (hostname.startsWith("[") && hostname.endsWith("]")) {
				hostname = hostname.substring(1, hostname.length()-1);
			}
			
			X500Name name = CertificateUtil.getName((X509CertImpl)certificate);
			
			// Check common name.
			String commonName = name.getCommonName();
			// Both the hostname and the pattern are lowercased, so matching ignores case.
			String regex = RegexUtil.createWildcardRegex(commonName);
			
			if (hostname.toLowerCase().matches(regex.toLowerCase())) return true;
			
			// Check alternative name.
			List<String> alternativeNames = CertificateUtil.getAlternativeNames(certificate);
					
			for (String alternativeName : alternativeNames) {
				regex = RegexUtil.createWildcardRegex(alternativeName);
						
				if (hostname.toLowerCase().matches(regex.toLowerCase()))
					return true;
			}
		}
		catch (Exception e) {
			log.error("Error checking hostname", e);
		}
		
		return false;
	}
	
}
