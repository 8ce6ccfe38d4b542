/*
 * Builds TLS SSLContext instances in two ways. One installs only a NoCheckTrustManager and no key
 * managers. The other wires this package's KeyManager over a key repository and its TrustManager
 * over a trust store repository. Each call creates a new context and a new SecureRandom, so
 * contexts are never shared between callers.
 */
package si.elmevo.common.security;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import si.elmevo.common.certificate.CertificateRepository;

public final class SslContextGenerator {

	private SslContextGenerator() {
	}

	public static SSLContext generateTrustAllTLSContext() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		javax.net.ssl.KeyManager[] keyManagerList = null;
		javax.net.ssl.TrustManager[] trustManagerList = new javax.net.ssl.TrustManager[] { new NoCheckTrustManager() };

		SecureRandom secureRandom = new SecureRandom();

		sslContext.init(keyManagerList, trustManagerList, secureRandom);

		return sslContext;
	}

	public static SSLContext generateTLSContext(CertificateRepository keyRepository, CertificateRepository trustStoreRepository) throws NoSuchAlgorithmException,
			KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		// KeyManager reads keyRepository on every alias and key lookup, so the context follows
		// later changes to that repository.
		javax.net.ssl.KeyManager keyManager = new KeyManager(keyRepository);
		javax.net.ssl.TrustManager trustManager = new TrustManager(trustStoreRepository);
		javax.net.ssl.KeyManager[] keyManagerList = new javax.net.ssl.KeyManager[] { keyManager };
		javax.net.ssl.TrustManager[] trustManagerList = new javax.net.ssl.TrustManager[] { trustManager };

		SecureRandom secureRandom = new SecureRandom();

		sslContext.init(keyManagerList, trustManagerList, secureRandom);

		return sslContext;
	}
}
