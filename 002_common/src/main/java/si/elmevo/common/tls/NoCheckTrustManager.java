/*
 * Forwards both trust calls to a trust manager built from the system truststore with system
 * revocation checking, so chains are checked exactly as that manager checks them.
 */
package si.elmevo.common.tls;

import java.security.cert.CertificateException;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.crypto.TlsCertificate;

public class NoCheckTrustManager implements TrustManager {

    private TrustManager systemTrustManager = SystemTrustStore.getSystemTrustManager();

    @Override
    public void checkCertificateTrusted(TlsCertificate[] certificates) throws CertificateException {
        systemTrustManager.checkCertificateTrusted(certificates);
    }

    @Override
    public List<Certificate> getAcceptedIssuers() {
        return systemTrustManager.getAcceptedIssuers();
    }

}
