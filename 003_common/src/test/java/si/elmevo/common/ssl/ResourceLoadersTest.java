/*
 * Writes an issued certificate as PEM and its private key as raw encoded bytes into a temporary
 * directory. The two resource loaders are then registered in a Spring context and must load both
 * files back. The certificate is named with a "file:" prefix and the key with a file URI, so both
 * resource-name forms are exercised.
 */
package si.elmevo.common.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import si.elmevo.common.ssl.certificate.ResourceCertificateLoader;
import si.elmevo.common.ssl.key.ResourcePrivateKeyLoader;
import si.elmevo.common.x509cert.CertificateUtil;
import si.elmevo.common.x509cert.TestPki;

import sun.security.x509.X509CertImpl;

class ResourceLoadersTest {

	@Test
	void loadsCertificateAndKeyFromSpringResources(@TempDir Path directory) throws Exception {
		TestPki pki = new TestPki();
		KeyPair keys = TestPki.keys();
		X509CertImpl certificate = pki.issue("localhost", keys);
		ByteArrayOutputStream pem = new ByteArrayOutputStream();
		CertificateUtil.saveCertificateAsBase64(certificate, pem);
		Path certificateFile = Files.write(directory.resolve("server.pem"), pem.toByteArray());
		// The key file holds the key's getEncoded bytes without any PEM wrapping, so the loader
		// must accept raw encoded keys.
		Path keyFile = Files.write(directory.resolve("server.key"), keys.getPrivate().getEncoded());

		try (GenericApplicationContext context = new GenericApplicationContext()) {
			context.registerBean(ResourceCertificateLoader.class);
			context.registerBean(ResourcePrivateKeyLoader.class);
			// Both loaders are created by the context rather than with new, so whatever they get
			// from Spring is in place before they load anything.
			context.refresh();

			ResourceCertificateLoader certificateLoader = context.getBean(ResourceCertificateLoader.class);
			ResourcePrivateKeyLoader keyLoader = context.getBean(ResourcePrivateKeyLoader.class);
			// "file:" plus the path is a Spring resource location; the loaded certificate must
			// equal the one issued.
			assertEquals(certificate, certificateLoader.loadCertificate("file:" + certificateFile));
			// The key is named by a file URI instead, and must load equal to the original private
			// key.
			assertEquals(keys.getPrivate(), keyLoader.getPrivateKey(keyFile.toUri().toString()));
		}
	}
}
