package si.elmevo.common.certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static si.elmevo.common.certificate.TestPki.CA;
import static si.elmevo.common.certificate.TestPki.LEAF;
import static si.elmevo.common.certificate.TestPki.LEAF_KEYS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import si.elmevo.common.tls.ListRevokedCertificateChecker;
import si.elmevo.common.tls.RevokedCertificate;
import si.elmevo.common.tls.SystemRevokedCertificateChecker;
import si.elmevo.common.tls.SystemTrustStore;

class CertificatesTest {

    @Test
    void generatesVerifiesReadsAndSavesCertificatesAndKeys() throws Exception {
        LEAF.verify(CA.getPublicKey());
        CertificateUtil.verifyCertificate(CertificateUtil.convertToX509Certificate(LEAF), CertificateUtil.convertToX509Certificate(CA));
        assertThrows(CertificateException.class,
                () -> CertificateUtil.verifyCertificate(CertificateUtil.convertToX509Certificate(LEAF), CertificateUtil.convertToX509Certificate(LEAF)));

        CertificateData leaf = CertificateUtil.getCertificateData(LEAF);
        assertEquals("SI", leaf.getCountry());
        assertEquals("Osrednjeslovenska", leaf.getState());
        assertEquals("Ljubljana", leaf.getCity());
        assertEquals("Elmevo", leaf.getOrganization());
        assertEquals("Test", leaf.getOrganizationUnit());
        assertEquals("localhost", leaf.getCommonName());
        assertEquals(Set.of("localhost"), leaf.getHostnames());
        assertEquals(Date.from(TestPki.FROM), leaf.getValidFrom());
        assertEquals(Date.from(TestPki.UNTIL), leaf.getValidUntil());
        assertEquals(((X509Certificate) LEAF).getSerialNumber(), leaf.getSerialNumber());
        assertEquals(LEAF_KEYS.getPublic(), leaf.getPublicKey());
        assertEquals("SHA256withRSA", leaf.getSigningAlgorithm());
        assertEquals(TestPki.CA_NAME, leaf.getIssuerData().getCommonName());
        assertFalse(leaf.isCa());
        assertFalse(leaf.isUsedForSigning());
        CertificateData ca = CertificateUtil.getCertificateData(CA);
        assertTrue(ca.isCa());
        assertTrue(ca.isUsedForSigning());
        assertEquals(TestPki.CA_NAME, ca.getIssuerData().getCommonName());

        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        CertificateUtil.saveCertificateAsBase64(LEAF, pem);
        assertTrue(pem.toString("ASCII").startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals(LEAF, CertificateUtil.loadCertificate(pem.toByteArray()));
        assertEquals(CertificateUtil.convertToX509Certificate(LEAF), CertificateUtil.loadX509Certificate(pem.toByteArray()));

        ByteArrayOutputStream privatePem = new ByteArrayOutputStream();
        KeyUtil.savePrivateKey(LEAF_KEYS.getPrivate(), privatePem);
        assertArrayEquals(LEAF_KEYS.getPrivate().getEncoded(), KeyUtil.loadPrivateKey(privatePem.toByteArray()).getEncoded());
        // PKCS#8 and SubjectPublicKeyInfo bytes go under the generic labels, not "RSA PRIVATE KEY" (PKCS#1)
        assertTrue(privatePem.toString("ASCII").startsWith("-----BEGIN PRIVATE KEY-----"));
        ByteArrayOutputStream publicPem = new ByteArrayOutputStream();
        KeyUtil.savePublicKey(LEAF_KEYS.getPublic(), publicPem);
        assertEquals(LEAF_KEYS.getPublic(), KeyUtil.loadPublicKey(new ByteArrayInputStream(publicPem.toByteArray())));
        assertTrue(publicPem.toString("ASCII").startsWith("-----BEGIN PUBLIC KEY-----"));
    }

    @Test
    void chainIsCheckedAgainstCaRevocationAndDates() {
        assertTrue(new CertificateChainVerifier().withCertificate(LEAF).withCertificateAuthority(CA).isValid());
        // a leaf is not a CA, so it cannot vouch for itself
        assertFalse(new CertificateChainVerifier().withCertificate(LEAF).withCertificateAuthority(LEAF).isValid());

        RevokedCertificate revoked = new RevokedCertificate(((X509Certificate) LEAF).getSerialNumber());
        assertFalse(new CertificateChainVerifier().withCertificate(LEAF).withCertificateAuthority(CA)
                .withRevokedCertificateChecker(new ListRevokedCertificateChecker(revoked)).isValid());

        java.security.cert.Certificate expired = TestPki.leaf(TestPki.FROM.minus(3, ChronoUnit.DAYS), TestPki.FROM.minus(1, ChronoUnit.DAYS));
        assertFalse(new CertificateChainVerifier().withCertificate(expired).withCertificateAuthority(CA).isValid());
    }

    @Test
    void systemTrustStoreAndRevocationListLoad() throws Exception {
        KeyStore trustStore = SystemTrustStore.getSystemTrustStore();
        assertTrue(trustStore.size() > 0);

        SystemRevokedCertificateChecker checker = SystemRevokedCertificateChecker.getSystemRevokedCertificateChecker();
        Field field = SystemRevokedCertificateChecker.class.getDeclaredField("revokedCertificates");
        field.setAccessible(true);
        List<?> revokedCertificates = (List<?>) field.get(checker);
        assertFalse(revokedCertificates.isEmpty());
        assertNotNull(((RevokedCertificate) revokedCertificates.get(0)).getSha256sum());
        assertFalse(checker.isCertificateRevoked(LEAF));
    }
}
