/*
 * Checks KeyStoreUtil, KeyStoreFactory, KeystoreCertificateRepository and ResourceKeystoreLoader
 * against the shared TestPki certificates and key. The first test builds keystores in memory and
 * round-trips one through PEM streams and through store and load with a password. It then reads
 * the entries back through the repository. The second test writes a keystore file into a temporary
 * directory and loads it as a Spring classpath: resource, through a class loader that sees only
 * that directory.
 */
package si.elmevo.common.keystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static si.elmevo.common.certificate.TestPki.CA;
import static si.elmevo.common.certificate.TestPki.LEAF;
import static si.elmevo.common.certificate.TestPki.LEAF_KEYS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import si.elmevo.common.certificate.CertificateUtil;
import si.elmevo.common.certificate.KeyUtil;
import si.elmevo.common.certificate.KeystoreCertificateRepository;

class KeyStoreTest {

    @Test
    void buildsStoresAndLoadsKeystores() throws Exception {
        assertEquals(0, KeyStoreUtil.generateEmpty().size());
        assertEquals(CA, KeyStoreUtil.generateFromCertificate("ca", CA).getCertificate("ca"));

        // The leaf certificate and private key are written to PEM byte buffers and fed back as
        // streams, so the stream builder reads exactly what the save methods write.
        ByteArrayOutputStream certificatePem = new ByteArrayOutputStream();
        CertificateUtil.saveCertificateAsBase64(LEAF, certificatePem);
        ByteArrayOutputStream keyPem = new ByteArrayOutputStream();
        KeyUtil.savePrivateKey(LEAF_KEYS.getPrivate(), keyPem);
        KeyStore keyStore = KeyStoreUtil.generateFromCertificateAndPrivateKeyStreams("leaf", new ByteArrayInputStream(certificatePem.toByteArray()),
                new ByteArrayInputStream(keyPem.toByteArray()), "pass");
        // The key entry is protected by the password passed to the builder, so reading it back
        // takes the same password.
        assertEquals(LEAF_KEYS.getPrivate(), keyStore.getKey("leaf", "pass".toCharArray()));

        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        keyStore.store(stored, "pass".toCharArray());
        KeyStore loaded = KeyStoreUtil.loadFromInputStream(new ByteArrayInputStream(stored.toByteArray()), "pass");
        assertEquals(LEAF, loaded.getCertificate("leaf"));
        KeystoreCertificateRepository repository = new KeystoreCertificateRepository(loaded, "pass");
        assertEquals(LEAF_KEYS.getPrivate(), repository.getPrivateKey("leaf"));
        assertEquals(CertificateUtil.convertToX509Certificate(LEAF), repository.getX509Certificate("leaf"));

        // Builds keystores through an instance instead of the static helpers: one keystore with
        // two certificate aliases, one key entry, and a load that must reject a bad password.
        KeyStoreFactory factory = new KeyStoreFactory();
        KeyStore both = factory.generateFromCertificates(Map.of("ca", CA, "leaf", LEAF));
        assertTrue(both.containsAlias("ca") && both.containsAlias("leaf"));
        assertTrue(factory.generateFromCertificateAndPrivateKey("leaf", LEAF, LEAF_KEYS.getPrivate(), "pass").isKeyEntry("leaf"));
        // The same stored bytes loaded with a different password are expected to throw.
        assertThrows(Exception.class, () -> factory.loadFromInputStream(new ByteArrayInputStream(stored.toByteArray()), "wrong"));
    }

    @Test
    void loadsKeystoreFromClasspathResource(@TempDir File dir) throws Exception {
        // The file name must match the classpath: location used below, which is resolved against
        // this temporary directory.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "test-keystore.jks"))) {
            KeyStoreUtil.generateFromCertificate("ca", CA).store(out, "changeit".toCharArray());
        }
        try (GenericApplicationContext context = new GenericApplicationContext();
                URLClassLoader classLoader = new URLClassLoader(new URL[] { dir.toURI().toURL() })) {
            // The class loader is set on the context before the loader receives it, so classpath:
            // lookups go to the temporary directory.
            context.setClassLoader(classLoader);
            ResourceKeystoreLoader loader = new ResourceKeystoreLoader();
            loader.setApplicationContext(context);
            assertEquals(CA, loader.loadKeyStore("classpath:test-keystore.jks").getCertificate("ca"));
            // A classpath resource that does not exist is expected to surface as a
            // RuntimeException.
            assertThrows(RuntimeException.class, () -> loader.loadKeyStore("classpath:missing.jks"));
        }
    }
}
