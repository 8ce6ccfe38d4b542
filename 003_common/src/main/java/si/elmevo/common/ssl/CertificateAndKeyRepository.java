package si.elmevo.common.ssl;

import java.security.PrivateKey;
import java.util.List;

/**
 * Certificates and their private keys by alias.
 */
public interface CertificateAndKeyRepository extends CertificateRepository {
    /**
     * Adds private keys to the certificates of CertificateRepository, under the same aliases.
     */
    public boolean isPrivateKeyPresent(String alias);

    public PrivateKey getPrivateKey(String alias);

    public List<String> getAliasesWithPrivateKey();
}
