/*
 * Server side of a Bouncy Castle TLS 1.2 handshake. During the handshake the library calls
 * getRSASignerCredentials for the server key and chain from the key manager,
 * getCertificateRequest, which asks for a client certificate only when a trust manager is set, and
 * notifyClientCertificate to check what the client sent; notifyHandshakeComplete then marks the
 * session valid. setKeyManager, and setTrustManager if wanted, must be called before the
 * handshake, and isSslSessionValid and getClientCertificate are read after it.
 */
package si.elmevo.common.network.tcp;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Vector;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentialedSigner;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

import si.elmevo.common.tls.KeyManager;
import si.elmevo.common.tls.TrustManager;

/**
 * Bouncy Castle TLS server, the counterpart of CustomTlsClient: presents an RSA key from the key
 * manager and, with a trust manager, asks for a client certificate and verifies it. TLS 1.2 only,
 * as the client signs with the RSA PKCS#1 pairs of TLS 1.2.
 */
public class CustomTlsServer extends DefaultTlsServer {

    private KeyManager keyManager;
    private TrustManager trustManager;
    /**
     * Null when the client sent no certificate or none was asked for; otherwise the first
     * certificate of the chain that passed the trust check.
     */
    private TlsCertificate clientCertificate;
    /**
     * Set only by notifyHandshakeComplete, so false means the handshake has not completed.
     */
    private boolean sslSessionValid = false;

    public CustomTlsServer() {
        // getRSASignerCredentials casts getCrypto() back to BcTlsCrypto, which holds only because
        // this constructor passes one.
        super(new BcTlsCrypto(new SecureRandom()));
    }

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public TlsCertificate getClientCertificate() {
        return clientCertificate;
    }

    public boolean isSslSessionValid() {
        return sslSessionValid;
    }

    @Override
    public void notifyHandshakeComplete() throws IOException {
        sslSessionValid = true;
    }

    @Override
    protected ProtocolVersion[] getSupportedVersions() {
        return ProtocolVersion.TLSv12.only();
    }

    @Override
    protected TlsCredentialedSigner getRSASignerCredentials() throws IOException {
        // Without an RSA alias the server has no key to sign with, so the handshake is ended with
        // an internal_error alert.
        String alias = keyManager.chooseAlias("RSA");
        if (alias == null) {
            throw new TlsFatalAlert(AlertDescription.internal_error);
        }
        // The signature pair is fixed at SHA-256 with RSA PKCS#1, which TLS 1.2 allows, hence the
        // version limit above.
        return new BcDefaultTlsCredentialedSigner(
                new TlsCryptoParameters(context),
                (BcTlsCrypto) getCrypto(),
                keyManager.getPrivateKey(alias),
                new Certificate(keyManager.getCertificateChain(alias)),
                new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.rsa));
    }

    @Override
    public CertificateRequest getCertificateRequest() throws IOException {
        // Without a trust manager no client certificate is asked for.
        if (trustManager == null) {
            return null;
        }
        // The subjects of the accepted issuers become the certificate_authorities list, telling
        // the client which issuers its certificate may chain to.
        Vector<X500Name> certificateAuthorities = new Vector<X500Name>();
        for (org.bouncycastle.asn1.x509.Certificate issuer : trustManager.getAcceptedIssuers()) {
            certificateAuthorities.add(issuer.getSubject());
        }
        return new CertificateRequest(new short[] { ClientCertificateType.rsa_sign },
                TlsUtils.getDefaultSupportedSignatureAlgorithms(context), certificateAuthorities);
    }

    @Override
    public void notifyClientCertificate(Certificate certificate) throws IOException {
        // An empty certificate means the client sent none; the caller decides whether that is
        // enough.
        if (certificate == null || certificate.isEmpty()) {
            return;
        }
        // The array keeps the order the client sent, so index 0 is the client's own certificate.
        TlsCertificate[] tlsCertificates = new TlsCertificate[certificate.getLength()];
        for (int i = 0; i < certificate.getLength(); i++) {
            tlsCertificates[i] = certificate.getCertificateAt(i);
        }
        try {
            trustManager.checkCertificateTrusted(tlsCertificates);
        } catch (CertificateException e) {
            // A rejected chain becomes a bad_certificate fatal alert, which aborts the handshake.
            throw new TlsFatalAlert(AlertDescription.bad_certificate, e);
        }
        // Stored only after the trust check has passed.
        clientCertificate = tlsCertificates[0];
    }
}
