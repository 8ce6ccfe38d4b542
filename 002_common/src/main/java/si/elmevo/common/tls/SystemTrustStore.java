/*
 * Loads the JRE's default cacerts keystore once, when the class loads. It exposes that keystore, a
 * trust manager built over it with system revocation checking, and a socket factory. If loading
 * fails, the error is logged and getSystemTrustStore may return null or a keystore that was never
 * loaded.
 */
package si.elmevo.common.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.certificate.KeystoreCertificateRepository;

public final class SystemTrustStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemTrustStore.class);

    public static final String KEYSTORE_PASSWORD = "changeit";

    private static KeyStore trustStore;

    static {
        InputStream inputStream = null;
        try {
            File file = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
            inputStream = new FileInputStream(file);
            trustStore = KeyStore.getInstance("JKS");
            trustStore.load(inputStream, KEYSTORE_PASSWORD.toCharArray());
        } catch (Exception e) {
            LOGGER.error("Error loading system truststore", e);
        } finally {
            // Also swallows the NullPointerException raised when the file could not be opened.
            try { inputStream.close(); } catch (Exception e) {}
        }
    }

    private SystemTrustStore() {
    }

    public static KeyStore getSystemTrustStore() {
        return trustStore;
    }

    public static TrustManager getSystemTrustManager() {
        // Each call builds a new trust manager, but all of them share one keystore instance and
        // the revocation checker singleton.
        CertificateRepositoryTrustManager trustManager = new CertificateRepositoryTrustManager(new KeystoreCertificateRepository(getSystemTrustStore(), KEYSTORE_PASSWORD));
        trustManager.setRevokedCertificateChecker(SystemRevokedCertificateChecker.getSystemRevokedCertificateChecker());
        return trustManager;
    }

    public static SSLSocketFactory getSystemSocketFactory() {
        return new TlsSocketFactory();
    }

}
