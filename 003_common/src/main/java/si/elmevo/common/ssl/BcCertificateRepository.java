/*
 * Lookup by alias of certificates, certificate chains and private keys in Bouncy Castle types,
 * offering each certificate both as an ASN.1 structure and as a BcTlsCertificate. Separate
 * presence checks and alias lists let callers find which aliases carry a private key.
 */
package si.elmevo.common.ssl;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;

/**
 * Certificates and private keys by alias, in Bouncy Castle form.
 */
public interface BcCertificateRepository {
    public boolean isCertificatePresent(String alias);

    public Certificate getCertificate(String alias);

    public Certificate[] getCertificateChain(String alias);

    public BcTlsCertificate getBcTlsCertificate(String alias);

    public BcTlsCertificate[] getBcTlsCertificateChain(String alias);

    public List<String> getAliases();

    public boolean isPrivateKeyPresent(String alias);

    public AsymmetricKeyParameter getPrivateKey(String alias);

    public List<String> getAliasesWithPrivateKey();
}
