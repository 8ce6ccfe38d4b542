/*
 * Supplies the client-side callbacks that a Bouncy Castle TlsClientProtocol invokes during
 * connect: the SNI list, server chain validation, optional client credentials and handshake
 * completion. The caller sets the hostname, trust manager and key manager first, because the
 * callbacks read those fields while the handshake runs. Validation stores the leaf certificate and
 * completion sets a flag. After connect returns, the caller reads isSslSessionValid and
 * getServerCertificate to decide whether to use the protocol streams. An instance carries the
 * state of one handshake, and BcSslTcpNetworkClient creates a new one per connection.
 */
package si.elmevo.common.network.tcp;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.ClientCertificateType;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.HashAlgorithm;
import org.bouncycastle.tls.NameType;
import org.bouncycastle.tls.ServerName;
import org.bouncycastle.tls.SignatureAlgorithm;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.bc.BcDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.tls.KeyManager;
import si.elmevo.common.tls.TrustManager;
import si.elmevo.common.utils.StringUtil;

/**
 * Bouncy Castle TLS client that verifies the server chain with a TrustManager, can present a
 * client certificate, and sends SNI.
 */
public class CustomTlsClient extends DefaultTlsClient {

    // ========
    // Logger ========
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTlsClient.class);
    // ========


    // ========
    // Fields ========
    private String hostname;
    /**
     * Required to accept the server: when it is null, every server certificate is rejected.
     */
    private TrustManager trustManager;
    /**
     * Optional; when it is null, no client certificate is offered.
     */
    private KeyManager keyManager;
    /**
     * Leaf of the validated server chain; stays null until validation succeeds.
     */
    private TlsCertificate serverCertificate;
    /**
     * Set only by notifyHandshakeComplete, so it stays false if connect throws or never finishes.
     */
    private boolean sslSessionValid = false;
    // ========

    public CustomTlsClient() {
        // Default crypto with secure random
        super(new BcTlsCrypto(new SecureRandom()));
    }


    // ========
    // Setters & Getters ========
    public void notifyAlertRaised(short alertLevel, short alertDescription, String message, Throwable cause) {
        // Alerts are only traced; logging does not change how the protocol reacts to them.
        LOGGER.trace("NotifyAlertRaised: " + message, cause);
    }

    public void notifyAlertReceived(short alertLevel, short alertDescription) {
        LOGGER.trace("NotifyAlertReceived");
    }

    /**
     * Empty body: the renegotiation status is not acted on here.
     */
    public void notifySecureRenegotiation(boolean secureRenegotiation) throws IOException {
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    /**
     * Read after connect for the hostname check; null if the server chain was never accepted.
     */
    public TlsCertificate getServerCertificate() {
        return this.serverCertificate;
    }

    public void setServerCertificate(TlsCertificate serverCertificate) {
        this.serverCertificate = serverCertificate;
    }
    // ========


    // ========
    // SSL Handshake ========
    public void notifyHandshakeComplete() throws IOException {
        // This happens last for client when SSL channel is actually created
        sslSessionValid = true;
    }

    public boolean isSslSessionValid() {
        return sslSessionValid;
    }
    // ========


    // ========
    // Authentication ========
    public TlsAuthentication getAuthentication() throws IOException {
        // Built on each call; the anonymous class reads the outer fields at handshake time, not
        // when it is created.
        return new TlsAuthentication() {
            public void notifyServerCertificate(TlsServerCertificate serverCertificate) throws IOException {

                // Server certificate must be present and trusted
                TlsCertificate[] tlsCertificates = getTlsCertificates(serverCertificate);
                // An empty chain is rejected as well as an untrusted one, and all rejections use
                // the same message text.
                if (serverCertificate != null && tlsCertificates.length != 0) {
                    if (trustManager == null) {
                        throw new IOException("Server certificate validation failed");
                    }
                    try {
                        // The full chain goes to the trust manager in the order the server sent
                        // it; in TLS, index 0 is the server's own certificate, and that is the one
                        // saved.
                        trustManager.checkCertificateTrusted(tlsCertificates);
                        // Save server certificate for later hostname verification
                        setServerCertificate(tlsCertificates[0]);
                    } catch (CertificateException e) {
                        throw new IOException("Server certificate validation failed");
                    }
                } else {
                    throw new IOException("Server certificate validation failed");
                }
            }

            public TlsCredentials getClientCredentials(CertificateRequest certificateRequest) throws IOException {
                // Is server requesting for Client Certificate
                try {
                    if (keyManager == null) {
                        // Returning null tells the library to send no client certificate.
                        return null;
                    } else {
                        // Find valid sertificate
                        List<String> keyTypes = new LinkedList<String>();
                        // Translates the requested TLS certificate types into JCA key algorithm
                        // names; other types are skipped, so the list may end up empty.
                        if (certificateRequest.getCertificateTypes() != null) {
                            for (short keyType : certificateRequest.getCertificateTypes()) {
                                if (keyType == ClientCertificateType.rsa_sign) {
                                    keyTypes.add("RSA");
                                } else if (keyType == ClientCertificateType.dss_sign) {
                                    keyTypes.add("DSA");
                                } else if (keyType == ClientCertificateType.ecdsa_sign) {
                                    keyTypes.add("EC");
                                }
                            }
                        }
                        List<X500Name> certificateAuthorities = new LinkedList<X500Name>();
                        // Each authority name is cast to X500Name; any exception here or below
                        // lands in the catch and results in no client certificate.
                        for (Object ca : certificateRequest.getCertificateAuthorities()) {
                            certificateAuthorities.add((X500Name) ca);
                        }

                        // chooseAlias receives both filters, and a null alias means no stored
                        // identity matches them.
                        String alias = keyManager.chooseAlias(keyTypes, certificateAuthorities);
                        if (alias == null) {
                            // There are no wanted certificate authorities in the certificate store
                            return null;
                        }

                        // Get cert and key
                        TlsCertificate[] certificateChain = keyManager.getCertificateChain(alias);
                        AsymmetricKeyParameter privateKey = keyManager.getPrivateKey(alias);
                        Certificate certificate = new Certificate(certificateChain);
                        // The signature and hash pair comes from how the leaf certificate itself
                        // is signed, e.g. sha256WithRSAEncryption gives (sha256, rsa); non-RSA
                        // OIDs throw and end in the catch below.
                        SignatureAndHashAlgorithm signatureAndHashAlgorithm = getSignatureAndHashAlgorithm(certificateChain[0]);
                        // The cast holds because the constructor installed a BcTlsCrypto; context
                        // is the protocol's handshake context, available during this callback.
                        BcTlsCrypto bcTlsCrypto = (BcTlsCrypto) context.getCrypto();

                        // Signature client credentials with RSA encryption
                        return new BcDefaultTlsCredentialedSigner(
                                new TlsCryptoParameters(context),
                                bcTlsCrypto,
                                privateKey,
                                certificate,
                                signatureAndHashAlgorithm);
                    }
                } catch (Exception e) {
                    // Failures are logged and answered with null, so the handshake continues
                    // without a client certificate instead of aborting.
                    LOGGER.error("Error loading rsa encryption credentials", e);
                    return null;
                }
            }
        };
    }

    /**
     * Empty: server supplemental data is ignored.
     */
    public void processServerSupplementalData(Vector serverSupplementalData) throws IOException {
    }
    // ========


    // ========
    // Server Name Indication (SNI) ========
    public Vector getSNIServerNames() {
        // No SNI extension is sent when StringUtil.isEmpty reports the hostname as empty.
        if (StringUtil.isEmpty(getHostname())) {
            return null;
        }

        try {
            Vector<ServerName> serverNames = new Vector<>();
            // A single host_name entry carries the hostname as UTF-8 bytes; if building it throws,
            // null is returned and no SNI is sent.
            serverNames.add(new ServerName(NameType.host_name, Strings.toUTF8ByteArray(getHostname())));
            return serverNames;
        } catch (Exception e) {
            return null;
        }
    }
    // ========


    // ========
    // Helper Methods ========
    protected TlsCertificate[] getTlsCertificates(TlsServerCertificate serverCertificate) {
        // Copies the chain into an array in the same order; a zero-length chain gives an empty
        // array.
        Certificate certificate = serverCertificate.getCertificate();
        TlsCertificate[] tlsCertificates = new TlsCertificate[certificate.getLength()];
        for (int i = 0; i < certificate.getLength(); i++) {
            tlsCertificates[i] = certificate.getCertificateAt(i);
        }
        return tlsCertificates;
    }

    protected SignatureAndHashAlgorithm getSignatureAndHashAlgorithm(TlsCertificate certificate) {
        String algorithmIdentifier = certificate.getSigAlgOID();
        // Matches the certificate's signature OID against the RSA PKCS#1 variants only.
        if (PKCSObjectIdentifiers.md5WithRSAEncryption.getId().equals(algorithmIdentifier)) {
            return new SignatureAndHashAlgorithm(HashAlgorithm.md5, SignatureAlgorithm.rsa);
        } else if (PKCSObjectIdentifiers.sha1WithRSAEncryption.getId().equals(algorithmIdentifier)) {
            return new SignatureAndHashAlgorithm(HashAlgorithm.sha1, SignatureAlgorithm.rsa);
        } else if (PKCSObjectIdentifiers.sha256WithRSAEncryption.getId().equals(algorithmIdentifier)) {
            return new SignatureAndHashAlgorithm(HashAlgorithm.sha256, SignatureAlgorithm.rsa);
        } else if (PKCSObjectIdentifiers.sha384WithRSAEncryption.getId().equals(algorithmIdentifier)) {
            return new SignatureAndHashAlgorithm(HashAlgorithm.sha384, SignatureAlgorithm.rsa);
        } else if (PKCSObjectIdentifiers.sha512WithRSAEncryption.getId().equals(algorithmIdentifier)) {
            return new SignatureAndHashAlgorithm(HashAlgorithm.sha512, SignatureAlgorithm.rsa);
        } else if (PKCSObjectIdentifiers.sha224WithRSAEncryption.getId().equals(algorithmIdentifier)) {
            return new SignatureAndHashAlgorithm(HashAlgorithm.sha224, SignatureAlgorithm.rsa);
        } else {
            // Any other OID, such as an ECDSA signature, throws here; getClientCredentials turns
            // that into no client certificate.
            throw new IllegalArgumentException("Unsupported signature algorithm: " + algorithmIdentifier);
        }
    }
    // ========

}
