/*
 * Loads the JVM's default CA certificate file (java.home/lib/security/cacerts) into a JKS KeyStore
 * once, in a static initializer that runs when the class is first used. Every caller of
 * getSystemTrustStore then receives that same shared instance. Loading errors are logged and not
 * thrown, so callers must be ready for a null store.
 */
package si.elmevo.common.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java system truststore
 */
public class SystemTrustStore {

    private static final Logger log = LoggerFactory.getLogger(SystemTrustStore.class);

    private static KeyStore trustStore;

    public static KeyStore getSystemTrustStore() {
        return trustStore;
    }

    static {

        InputStream inputStream = null;

        try {

            File file = new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts");
            inputStream = new FileInputStream(file);
            trustStore = KeyStore.getInstance("JKS");
            trustStore.load(inputStream, "changeit".toCharArray());

        } catch (Exception e) {

            log.error("Error loading system truststore", e);

        } finally {
            try {
                // If the file could not be opened, inputStream is still null here, and the
                // resulting exception is swallowed by the empty catch below.
                inputStream.close();
            } catch (Exception e) {
            }
        }

    }
}
