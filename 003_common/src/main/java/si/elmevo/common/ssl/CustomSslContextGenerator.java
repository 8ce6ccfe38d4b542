/*
 * Builds an SSLContext once, during Spring bean initialisation, from the configured repositories
 * and flags, and optionally installs it as the JVM-wide default. All setters must be called before
 * afterPropertiesSet, which creates the key manager and the trust manager. The trust manager is
 * one that trusts everything, a repository-backed one, or a KeystoreTrustManager fallback. destroy
 * restores the previous default only if this bean replaced it.
 */
package si.elmevo.common.ssl;

import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class CustomSslContextGenerator implements SslContextGenerator, InitializingBean, DisposableBean {

	private final static Logger LOGGER = LoggerFactory.getLogger(CustomSslContextGenerator.class);

	/**
	 * Passed to SSLContext.getInstance, so it must be a protocol name the JSSE provider knows.
	 */
	private String protocol = "TLS";

	private SSLContext sslContext;
	private X509TrustManager trustManager;
	private X509KeyManager keyManager;

	/**
	 * Holds the default context that was replaced, so destroy can put it back; it stays null
	 * unless overrideDefault was set.
	 */
	private SSLContext oldSslContext = null;

	/* SETTINGS */
	private boolean overrideDefault = false;
	private boolean trustAll = false;
	private boolean checkDate = true;

	/* OBJECTS */
	private CertificateAndKeyRepository keyRepository;
	private CertificateRepository trustStoreRepository;
	private RevokedCertificateChecker revokedCertificateChecker;

	/* SETTERS */

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setOverrideDefault(boolean overrideDefault) {
		this.overrideDefault = overrideDefault;
	}

	public void setTrustAll(boolean trustAll) {
		this.trustAll = trustAll;
	}

	public void setCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
	}

	public void setKeyRepository(CertificateAndKeyRepository keyRepository) {
		this.keyRepository = keyRepository;
	}

	public void setTrustStoreRepository(CertificateRepository trustStoreRepository) {
		this.trustStoreRepository = trustStoreRepository;
	}

	public void setRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
	}

	/* BUILDERS */

	protected X509KeyManager generateKeyManager() {
		if (keyRepository != null) {
			return new CustomKeyManager(keyRepository);
		} else {
			return null;
		}
	}

	protected X509TrustManager generateTrustManager() {
		if (trustStoreRepository != null) {
			return new CustomTrustManager(trustStoreRepository);
		} else {
			return null;
		}
	}

	/* PUBLIC */

	@Override
	public void afterPropertiesSet() throws Exception {
		try {
			sslContext = SSLContext.getInstance(protocol);
			keyManager = generateKeyManager();
			// The single checkDate setting drives both date checking and the grace period in the
			// key manager. The revocation checker is not passed on here.
			if (keyManager instanceof CustomKeyManager) {
				((CustomKeyManager) keyManager).setCheckDate(checkDate);
				((CustomKeyManager) keyManager).setCheckWithDateGracePeriod(checkDate);
			}
			// trustAll takes precedence, and any configured trust store repository is then
			// ignored.
			if (trustAll) {
				trustManager = new CustomTrustManager(true);
			} else {
				trustManager = generateTrustManager();
				if (trustManager == null) {
					// Used when there is neither trustAll nor a trust store repository.
					trustManager = new KeystoreTrustManager();
				}
			}
			if (trustManager instanceof CustomTrustManager) {
				((CustomTrustManager) trustManager).setCheckDate(checkDate);
				((CustomTrustManager) trustManager).setRevokedCertificateChecker(revokedCertificateChecker);
			}

			// When no key repository is set, this array holds a single null element.
			KeyManager[] keyManagerList = new KeyManager[] { keyManager };
			TrustManager[] trustManagerList = new TrustManager[] { trustManager };
			SecureRandom secureRandom = new SecureRandom();

			sslContext.init(keyManagerList, trustManagerList, secureRandom);

			if (overrideDefault) {
				// The old default is captured before it is replaced, so destroy has something to
				// restore.
				oldSslContext = SSLContext.getDefault();
				LOGGER.info("Overriding default SSL context");
				SSLContext.setDefault(sslContext);
			}

		} catch (Exception e) {
			LOGGER.error("Error initializing SSL Context", e);
			// The error is rethrown after logging so Spring fails the bean creation.
			throw e;
		}
	}

	@Override
	public void destroy() throws Exception {
		// If the override was on but capturing the old default had failed, oldSslContext is null
		// and nothing is reverted.
		if (overrideDefault) {
			if (oldSslContext != null) {
				LOGGER.info("Reverting default SSL context");
				SSLContext.setDefault(oldSslContext);
			}
		}
	}

	@Override
	public SSLContext generateSSLContext() {
		// Returns null until afterPropertiesSet has run; the same instance is returned on every
		// call.
		return sslContext;
	}

	/* GETTERS */

	public X509KeyManager getKeyManager() {
		return keyManager;
	}

	public X509TrustManager getTrustManager() {
		return trustManager;
	}

}
