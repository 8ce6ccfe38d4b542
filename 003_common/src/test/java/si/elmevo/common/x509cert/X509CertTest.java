/*
 * Tests CertificateUtil and KeyUtil against certificates from one shared TestPki. It covers
 * signature checks, fields read back into CertificateInformation, and PEM round trips of
 * certificates and keys. It also covers re-signing under another algorithm and the same-subject
 * rule in isIssuedBy. The pki field is static, so every test uses the same CA.
 */
package si.elmevo.common.x509cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.SignatureException;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

import si.elmevo.common.utils.ByteUtil;
import si.elmevo.common.utils.HashUtil;

import sun.security.x509.X509CertImpl;

class X509CertTest {

	private static final TestPki pki = new TestPki();

	/**
	 * Wraps DER bytes in PEM armour; the MIME encoder breaks the Base64 body into lines of 76
	 * characters.
	 */
	private static String pem(String type, byte[] data) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(data) + "\n-----END " + type + "-----\n";
	}

	@Test
	void caSignsLeafWhoseInformationAndPemRoundTrip() throws Exception {
		KeyPair keys = TestPki.keys();
		X509CertImpl leaf = pki.issue("localhost", keys);

		// verify returns normally for the CA key and throws SignatureException for the leaf's own
		// key, which shows the CA signed the leaf.
		leaf.verify(pki.caKeys.getPublic());
		assertThrows(SignatureException.class, () -> leaf.verify(keys.getPublic()));

		CertificateInformation info = CertificateUtil.getCertificateInfo(leaf);
		assertEquals("localhost", info.getCommonName());
		assertEquals("Elmevo", info.getOrganization());
		assertEquals("SI", info.getCountry());
		assertEquals("Test CA", info.getIssuerCommonName());
		assertEquals("Ljubljana", info.getIssuerCity());
		// 2048 is the RSA modulus length that TestPki.keys produces.
		assertEquals(2048, info.getKeySize());
		assertEquals("SHA256withRSA", info.getSignatureAlgorithm());
		// The fingerprint is expected as the hex SHA-256 of the certificate's DER encoding.
		assertEquals(ByteUtil.toHexString(HashUtil.generateHash(leaf.getEncoded(), HashUtil.HashType.SHA256)), info.getSha256fingerprint());
		assertFalse(info.getIsUsedForSigning());
		assertTrue(CertificateUtil.getCertificateInfo(pki.ca).getIsUsedForSigning());

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		CertificateUtil.saveCertificateAsBase64(leaf, buffer);
		// Saving as Base64 and loading the result again must give back the same DER bytes.
		assertArrayEquals(leaf.getEncoded(), CertificateUtil.loadCertificate(new ByteArrayInputStream(buffer.toByteArray())).getEncoded());

		byte[] privatePem = pem("PRIVATE KEY", keys.getPrivate().getEncoded()).getBytes("ASCII");
		byte[] publicPem = pem("PUBLIC KEY", keys.getPublic().getEncoded()).getBytes("ASCII");
		// getEncoded gives PKCS#8 for the private key and X.509 SubjectPublicKeyInfo for the
		// public one, which match the PEM types used.
		assertEquals(keys.getPrivate(), KeyUtil.loadPrivateKey(new ByteArrayInputStream(privatePem)));
		assertEquals(keys.getPublic(), KeyUtil.loadPublicKey(new ByteArrayInputStream(publicPem)));
	}

	@Test
	void alternativeNamesWithoutKeyUsageAndResigning() throws Exception {
		// Passed through loadCertificate so that the BouncyCastle-built certificate becomes an
		// X509CertImpl.
		X509CertImpl certificate = CertificateUtil.loadCertificate(new ByteArrayInputStream(pki.issueWithAlternativeNames("localhost", TestPki.keys(),
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded()));

		// Alternative names come back as strings in extension order, DNS name first and then the
		// IP address.
		assertEquals(List.of("localhost", "127.0.0.1"), CertificateUtil.getCertificateInfo(certificate).getAlternativeNames());

		// With null for both data arguments, the asserts below expect the subject and alternative
		// names unchanged, while the signature algorithm becomes SHA1withRSA under the CA key.
		X509CertImpl resigned = CertificateUtil.signCertificate(certificate, null, null, SigningAlgorithm.SHA1withRSA, pki.ca, pki.caKeys);
		resigned.verify(pki.caKeys.getPublic());
		assertEquals("SHA1withRSA", resigned.getSigAlgName());
		assertEquals(certificate.getSubjectX500Principal(), resigned.getSubjectX500Principal());
		assertEquals(List.of("localhost", "127.0.0.1"), CertificateUtil.getAlternativeNames(resigned));
	}

	@Test
	void isIssuedByRefusesTheSameSubjectWhenAsked() throws Exception {
		X509CertImpl leaf = pki.issue("localhost", TestPki.keys());

		// With the flag true, a certificate whose subject equals the candidate issuer's is
		// refused. So the self-signed CA does not count as issued by itself unless the flag is
		// false.
		assertTrue(CertificateUtil.isIssuedBy(leaf, pki.ca, true));
		// The reverse direction fails: the leaf did not sign the CA.
		assertFalse(CertificateUtil.isIssuedBy(pki.ca, leaf, true));
		assertFalse(CertificateUtil.isIssuedBy(pki.ca, pki.ca, true));
		assertTrue(CertificateUtil.isIssuedBy(pki.ca, pki.ca, false));
	}
}
