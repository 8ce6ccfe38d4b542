/*
 * Answers certificate and private key lookups by querying a Java KeyStore on every call, with no
 * caching, so changes to the keystore show up at once. Each method catches any exception, logs it
 * and returns false, or null where it returns an object or list. A null keystore therefore yields
 * those defaults rather than an exception. The setters only replace fields and need no particular
 * call order.
 */
package si.elmevo.common.ssl;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreCertificateRepository implements CertificateAndKeyRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreCertificateRepository.class);

    private KeyStore keyStore;
    private char[] password;

    public KeystoreCertificateRepository() {

    }

    public KeystoreCertificateRepository(KeyStore keyStore) {
        this.keyStore = keyStore;
        // A fixed default password is used when none is supplied.
        this.password = "changeit".toCharArray();
    }

    public KeystoreCertificateRepository(KeyStore keyStore, String password) {
        this.keyStore = keyStore;
        if (password != null) {
            this.password = password.toCharArray();
        }
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setPassword(String password) {
        if (password != null) {
            this.password = password.toCharArray();
        } else {
            this.password = null;
        }
    }

    @Override
    public boolean isPrivateKeyPresent(String alias) {
        try {
            return keyStore.isKeyEntry(alias);
        } catch (Exception e) {
            LOGGER.error("Error checking for private key", e);
        }
        return false;
    }

    /**
     * Reads the key with the stored password; any failure, including a wrong password, is logged
     * and gives null.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        try {
            return (PrivateKey) keyStore.getKey(alias, password);
        } catch (Exception e) {
            LOGGER.error("Error fetching private key", e);
        }
        return null;
    }

    /**
     * Returns an empty list when there are no key entries but null when the keystore cannot be
     * read, so callers must tell the two apart.
     */
    @Override
    public List<String> getAliasesWithPrivateKey() {
        List<String> aliases = new LinkedList<String>();
        try {
            Enumeration<String> aliasEnumeration = keyStore.aliases();
            while (aliasEnumeration.hasMoreElements()) {
                String alias = aliasEnumeration.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    aliases.add(alias);
                }
            }
            return aliases;
        } catch (Exception e) {
            LOGGER.error("Error fetching aliases with private key", e);
        }
        return null;
    }

    /**
     * Key entries count too, since their chain carries a certificate.
     */
    @Override
    public boolean isCertificatePresent(String alias) {
        try {
            return keyStore.isCertificateEntry(alias) || keyStore.isKeyEntry(alias);
        } catch (Exception e) {
            LOGGER.error("Error checking for certificate", e);
        }
        return false;
    }

    @Override
    public Certificate getCertificate(String alias) {
        try {
            return keyStore.getCertificate(alias);
        } catch (Exception e) {
            LOGGER.error("Error fetching certificate", e);
        }
        return null;
    }

    /**
     * Key entries return their full chain; any other alias is wrapped in a one-element array,
     * which for an unknown alias holds a single null because KeyStore.getCertificate returns null
     * there.
     */
    @Override
    public Certificate[] getCertificateChain(String alias) {
        try {
            if (keyStore.isKeyEntry(alias)) {
                return keyStore.getCertificateChain(alias);
            } else {
                return new Certificate[] { keyStore.getCertificate(alias) };
            }
        } catch (Exception e) {
            LOGGER.error("Error fetching certificate chain", e);
        }
        return null;
    }

    @Override
    public List<String> getAliases() {
        List<String> aliases = new LinkedList<String>();
        try {
            Enumeration<String> aliasEnumeration = keyStore.aliases();
            while (aliasEnumeration.hasMoreElements()) {
                String alias = aliasEnumeration.nextElement();
                aliases.add(alias);
            }
            return aliases;
        } catch (Exception e) {
            LOGGER.error("Error fetching aliases with private key", e);
        }
        return null;
    }
}
