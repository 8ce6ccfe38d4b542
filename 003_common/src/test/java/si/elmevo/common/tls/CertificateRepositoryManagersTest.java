/*
 * Exercises TLS trust and key managers that read a keystore-backed certificate repository, and
 * also a hostname verifier. The trust manager's store holds only the test CA, so the test leaf
 * passes and a freshly self-signed certificate is refused. The key manager's store holds the leaf
 * and its private key, and it is asked to pick an alias by key type and by accepted issuer names.
 */
package si.elmevo.common.tls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static si.elmevo.common.certificate.TestPki.CA;
import static si.elmevo.common.certificate.TestPki.LEAF;
import static si.elmevo.common.certificate.TestPki.LEAF_KEYS;

import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.junit.jupiter.api.Test;

import si.elmevo.common.certificate.CertificateHostnameVerifier;
import si.elmevo.common.certificate.CertificateUtil;
import si.elmevo.common.certificate.KeyPairUtil;
import si.elmevo.common.certificate.KeyType;
import si.elmevo.common.certificate.KeystoreCertificateRepository;
import si.elmevo.common.certificate.TestPki;
import si.elmevo.common.keystore.KeyStoreUtil;

class CertificateRepositoryManagersTest {

    @Test
    void trustedChainPassesAndUntrustedIsRefused() throws Exception {
        CertificateRepositoryTrustManager trustManager = new CertificateRepositoryTrustManager(
                new KeystoreCertificateRepository(KeyStoreUtil.generateFromCertificate("ca", CA), "pass"));
        // A one-element chain holding only the leaf. The check passes by returning normally; any
        // exception fails the test.
        trustManager.checkCertificateTrusted(new TlsCertificate[] { CertificateUtil.convertToTlsCertificate(LEAF) });
        // The accepted issuers are the repository's trusted entries, here the single CA in X509
        // form.
        assertEquals(List.of(CertificateUtil.convertToX509Certificate(CA)), trustManager.getAcceptedIssuers());

        // A fresh 2048-bit RSA key self-signs a certificate that no repository entry issued, so
        // the check below must throw.
        KeyPair keys = KeyPairUtil.generateKeyPair(KeyType.RSA, 2048);
        TlsCertificate[] untrusted = { CertificateUtil.convertToTlsCertificate(TestPki.selfSigned(keys)) };
        assertThrows(CertificateException.class, () -> trustManager.checkCertificateTrusted(untrusted));

        CertificateHostnameVerifier hostnameVerifier = new CertificateHostnameVerifier();
        // The leaf must match localhost and must not match example.org.
        assertTrue(hostnameVerifier.verify("localhost", CertificateUtil.convertToX509Certificate(LEAF)));
        assertFalse(hostnameVerifier.verify("example.org", CertificateUtil.convertToX509Certificate(LEAF)));
        // alternative names present: the common name no longer counts
        assertFalse(hostnameVerifier.verify("localhost", CertificateUtil.convertToX509Certificate(TestPki.subject("localhost").withHostnames("example.org")
                .withPublicKey(LEAF_KEYS.getPublic()).withIssuerPrivateKey(LEAF_KEYS.getPrivate()).generate())));
    }

    @Test
    void keyManagerChoosesLeafForItsIssuerOnly() throws Exception {
        CertificateRepositoryKeyManager keyManager = new CertificateRepositoryKeyManager(new KeystoreCertificateRepository(
                KeyStoreUtil.generateFromCertificateAndPrivateKey("leaf", LEAF, LEAF_KEYS.getPrivate(), "pass"), "pass"));
        X500Name caName = CertificateUtil.convertToX509Certificate(CA).getSubject();
        // Alias choice by key type: the RSA leaf is found for RSA, and EC yields null because no
        // EC key is stored.
        assertEquals("leaf", keyManager.chooseAlias("RSA"));
        assertNull(keyManager.chooseAlias("EC"));
        // With issuer names given, the leaf is chosen only when its issuer, the CA subject, is in
        // the list; the unknown CA name yields null.
        assertEquals("leaf", keyManager.chooseAlias(List.of("RSA"), List.of(caName)));
        assertNull(keyManager.chooseAlias(List.of("RSA"), List.of(new X500Name("CN=Other CA"))));
        // getAllIssuers lists the issuer of each stored key entry, which here is just the CA.
        assertEquals(List.of(caName), keyManager.getAllIssuers());
        // The certificate returned for the alias is byte-for-byte the one stored.
        assertArrayEquals(LEAF.getEncoded(), keyManager.getCertificate("leaf").getEncoded());
        assertTrue(keyManager.getPrivateKey("leaf").isPrivate());
    }
}
