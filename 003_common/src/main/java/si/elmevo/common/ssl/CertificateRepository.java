package si.elmevo.common.ssl;

import java.security.cert.Certificate;
import java.util.List;

/**
 * Certificates by alias.
 */
public interface CertificateRepository {
    public boolean isCertificatePresent(String alias);

    public Certificate getCertificate(String alias);

    public Certificate[] getCertificateChain(String alias);

    public List<String> getAliases();
}
