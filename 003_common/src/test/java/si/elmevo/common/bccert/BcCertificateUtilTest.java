package si.elmevo.common.bccert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CertificateException;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.jupiter.api.Test;

import si.elmevo.common.x509cert.CertificateInformation;
import si.elmevo.common.x509cert.CertificateUtil;
import si.elmevo.common.x509cert.TestPki;

class BcCertificateUtilTest {

	private static Certificate load(java.security.cert.Certificate certificate) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		CertificateUtil.saveCertificateAsBase64(certificate, buffer);
		return BcCertificateUtil.loadCertificate(new ByteArrayInputStream(buffer.toByteArray()));
	}

	@Test
	void readsAndVerifiesCertificate() throws Exception {
		TestPki pki = new TestPki();
		Certificate ca = load(pki.ca);
		Certificate certificate = load(pki.issueWithAlternativeNames("localhost", TestPki.keys(),
				new GeneralName(GeneralName.dNSName, "*.example.com"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")));

		assertEquals("localhost", BcCertificateUtil.getCommonName(certificate));
		assertEquals(List.of("*.example.com", "127.0.0.1"), BcCertificateUtil.getAlternativeNames(certificate));
		BcCertificateUtil.verifyCertificate(certificate, ca);
		assertThrows(CertificateException.class, () -> BcCertificateUtil.verifyCertificate(ca, certificate));

		CertificateInformation info = BcCertificateUtil.getCertificateInfo(certificate);
		assertEquals("localhost", info.getCommonName());
		assertEquals("Test CA", info.getIssuerCommonName());
		assertEquals("Osrednjeslovenska", info.getIssuerState());
		assertEquals(List.of("*.example.com", "127.0.0.1"), info.getAlternativeNames());
		assertEquals("SHA256withRSA", info.getSignatureAlgorithm());
		assertEquals("RSA", info.getKeyAlgorithm());
		assertEquals(2048, info.getKeySize());
		assertEquals(true, BcCertificateUtil.getCertificateInfo(ca).getIsUsedForSigning());
	}
}
