/*
 * Validates a TLS certificate chain, signals rejection with CertificateException, and lists the
 * issuer certificates it accepts.
 */
package si.elmevo.common.tls;

import java.security.cert.CertificateException;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.crypto.TlsCertificate;

public interface TrustManager {

    void checkCertificateTrusted(TlsCertificate[] certificateChain) throws CertificateException;

    List<Certificate> getAcceptedIssuers();

}
