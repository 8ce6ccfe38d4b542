/*
 * Wraps a Java keystore in the Bouncy Castle repository and checks that aliases, key presence,
 * certificates, chains and the private key come back in Bouncy Castle form. The store has the
 * server key entry, whose chain ends at the CA, and a separate "ca" entry. Certificates and keys
 * are then written as PEM by one set of helpers and read back by another, to show the two forms
 * agree.
 */
package si.elmevo.common.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.List;

import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.junit.jupiter.api.Test;

import si.elmevo.common.bccert.BcCertificateUtil;
import si.elmevo.common.certificate.KeyUtil;
import si.elmevo.common.x509cert.CertificateUtil;
import si.elmevo.common.x509cert.TestPki;

import sun.security.x509.X509CertImpl;

class KeystoreBcCertificateRepositoryTest {

	@Test
	void keystoreEntriesInBouncyCastleFormSaveAsPem() throws Exception {
		TestPki pki = new TestPki();
		KeyPair keys = TestPki.keys();
		X509CertImpl certificate = pki.issue("localhost", keys);
		// The store holds "server" with its key and the chain server certificate then CA, plus CA
		// under "ca"; both use the PKI password.
		BcCertificateRepository repository = new KeystoreBcCertificateRepository(pki.keyStore("server", keys, certificate, pki.ca), TestPki.PASSWORD);

		// Alias order from a keystore is not fixed, so the list is sorted before comparing.
		assertEquals(List.of("ca", "server"), repository.getAliases().stream().sorted().toList());
		// Only "server" has a key, so it is the only alias in the private-key list, and "ca"
		// reports no key.
		assertEquals(List.of("server"), repository.getAliasesWithPrivateKey());
		assertFalse(repository.isPrivateKeyPresent("ca"));
		assertArrayEquals(certificate.getEncoded(), repository.getCertificate("server").getEncoded());
		// Index 1 of the server's chain must be the CA, for both the plain chain and the TLS
		// chain.
		assertArrayEquals(pki.ca.getEncoded(), repository.getCertificateChain("server")[1].getEncoded());
		assertArrayEquals(pki.ca.getEncoded(), repository.getBcTlsCertificateChain("server")[1].getEncoded());
		assertArrayEquals(pki.ca.getEncoded(), repository.getBcTlsCertificate("ca").getEncoded());
		// The Bouncy Castle key is RSA CRT parameters; it must carry the same private exponent as
		// the Java key.
		assertEquals(((RSAPrivateCrtKey) keys.getPrivate()).getPrivateExponent(), ((RSAPrivateCrtKeyParameters) repository.getPrivateKey("server")).getExponent());

		ByteArrayOutputStream certificatePem = new ByteArrayOutputStream();
		CertificateUtil.saveCertificateAsBase64(certificate, certificatePem);
		// A certificate saved as Base64 by the x509 helper must load back through the Bouncy
		// Castle helper equal to the repository's copy.
		assertEquals(repository.getCertificate("server"), BcCertificateUtil.loadCertificate(new ByteArrayInputStream(certificatePem.toByteArray())));
		ByteArrayOutputStream keyPem = new ByteArrayOutputStream();
		// The key is saved by one KeyUtil and loaded by the other x509 KeyUtil, so the two must
		// share a format.
		KeyUtil.savePrivateKey(keys.getPrivate(), keyPem);
		assertEquals(keys.getPrivate(), si.elmevo.common.x509cert.KeyUtil.loadPrivateKey(new ByteArrayInputStream(keyPem.toByteArray())));
	}
}
