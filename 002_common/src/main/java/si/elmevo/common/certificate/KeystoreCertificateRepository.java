/*
 * Caches the entries of a Java KeyStore in lookup maps keyed by alias. Each certificate is held in
 * three forms: the JDK object, a Bouncy Castle ASN.1 certificate and a TLS certificate. Each
 * private key is held both as a JDK key and as a Bouncy Castle key parameter. Each constructor
 * that takes a keystore, and each setter, calls loadData, which rebuilds every map from scratch.
 * The getters only read what the last load produced and never touch the keystore.
 */
package si.elmevo.common.certificate;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.tls.crypto.TlsCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreCertificateRepository implements CertificateRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreCertificateRepository.class);

    // keystore
    private KeyStore keyStore;
    /**
     * Serves both as the guard for loading and as the password passed to getKey for every key
     * entry; while it is null, loadData leaves every map empty.
     */
    private char[] password;

    // client certificates and certificate chains
    private Map<String, Certificate> certificates = new LinkedHashMap<>();  // client certificate
    /**
     * For a key entry this holds the whole chain read from the keystore; for a certificate-only
     * entry it holds a one-element array with that certificate.
     */
    private Map<String, Certificate[]> certificateChains = new LinkedHashMap<>();   // client certificate chain

    // x509 certificates and certificate chains
    private Map<String, org.bouncycastle.asn1.x509.Certificate> x509Certificates = new LinkedHashMap<>();
    /**
     * Kept in step with certificateChains: the same aliases, with the same certificates in the
     * same positions, converted to Bouncy Castle ASN.1 form.
     */
    private Map<String, org.bouncycastle.asn1.x509.Certificate[]> x509CertificateChains = new LinkedHashMap<>();

    // tls certificates and certificate chain
    private Map<String, TlsCertificate> tlsCertificates = new LinkedHashMap<>();
    private Map<String, TlsCertificate[]> tlsCertificateChains = new LinkedHashMap<>();

    // private keys
    private Map<String, PrivateKey> privateKeys = new LinkedHashMap<>();
    /**
     * Filled only for key entries, so its aliases, like those of privateKeys, are a subset of the
     * aliases in certificates.
     */
    private Map<String, AsymmetricKeyParameter> asymmetricKeyParameters = new LinkedHashMap<>();


    /**
     * Constructor.
     */
    public KeystoreCertificateRepository() {
    }

    /**
     * Constructor. Defaults to 'changeit' password.
     *
     * @param keyStore keystore
     */
    public KeystoreCertificateRepository(KeyStore keyStore) {
        this.keyStore = keyStore;
        // Without this default the password would stay null, and loadData would return before
        // reading any entry.
        this.password = "changeit".toCharArray();

        loadData();
    }

    /**
     * Constructor.
     *
     * @param keyStore keystore
     * @param password keystore password
     */
    public KeystoreCertificateRepository(KeyStore keyStore, String password) {
        this.keyStore = keyStore;
        // A null password leaves the field null, so the load below ends with empty maps.
        if (password != null) {
            this.password = password.toCharArray();
        }

        loadData();
    }

    /**
     * Set key store.
     *
     * @param keyStore keystore
     */
    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;

        // Changing the keystore or the password reloads at once; setting both in turn loads twice,
        // and only the second load's result remains.
        loadData();
    }

    /**
     * Set keystore password.
     *
     * @param password the password, or null to clear it
     */
    public void setPassword(String password) {
        if (password != null) {
            this.password = password.toCharArray();
        } else {
            this.password = null;
        }

        loadData();
    }

    /**
     * Repopulates all eight maps from the current keystore and password, skipping any alias that
     * cannot be read or converted.
     */
    private void loadData() {

        // Clearing comes first so that a reload never keeps entries from an earlier keystore, even
        // when the guard below returns early.
        certificates.clear();
        certificateChains.clear();
        x509Certificates.clear();
        x509CertificateChains.clear();
        tlsCertificates.clear();
        tlsCertificateChains.clear();
        privateKeys.clear();
        asymmetricKeyParameters.clear();

        if (keyStore == null || password == null) return;

        try {
            Enumeration<String> aliasEnumeration = keyStore.aliases();
            while (aliasEnumeration.hasMoreElements()) {

                String alias = aliasEnumeration.nextElement();
                // Each alias has its own try block, so one unreadable entry is logged and skipped
                // while the rest still load.
                try {

                    // Key entries contribute a certificate chain plus a private key; every other
                    // entry is read as a single certificate with no key.
                    if (keyStore.isKeyEntry(alias)) {

                        // list for certificates
                        List<Certificate> chain = new LinkedList<Certificate>();
                        List<org.bouncycastle.asn1.x509.Certificate> x509Chain = new LinkedList<org.bouncycastle.asn1.x509.Certificate>();
                        List<TlsCertificate> tlsChain = new LinkedList<TlsCertificate>();

                        // load certificate chain
                        for (Certificate certificate : keyStore.getCertificateChain(alias)) {
                            org.bouncycastle.asn1.x509.Certificate x509Cert = CertificateUtil.convertToX509Certificate(certificate);
                            TlsCertificate tlsCert = CertificateUtil.convertToTlsCertificate(certificate);

                            chain.add(certificate);
                            x509Chain.add(x509Cert);
                            tlsChain.add(tlsCert);
                        }

                        // The key is fetched, and converted through KeyUtil, before any map is
                        // written, so an alias whose key cannot be read or converted is missing
                        // from every map.
                        PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
                        AsymmetricKeyParameter asymmetricKeyParameter = KeyUtil.convertToAsymmetricKeyParameter(privateKey);

                        // store all objects
                        certificateChains.put(alias, toCertificateArray(chain));
                        // The keystore returns a chain whose first element is the entry's own
                        // certificate, and that element becomes the single certificate stored for
                        // the alias.
                        certificates.put(alias, chain.get(0));

                        x509CertificateChains.put(alias, toX509CertificateArray(x509Chain));
                        x509Certificates.put(alias, x509Chain.get(0));

                        tlsCertificateChains.put(alias, toTlsCertificateArray(tlsChain));
                        tlsCertificates.put(alias, tlsChain.get(0));

                        privateKeys.put(alias, privateKey);
                        asymmetricKeyParameters.put(alias, asymmetricKeyParameter);

                    } else {

                        // A certificate-only entry is wrapped in one-element arrays, so the chain
                        // getters give an array for every loaded alias, not null.
                        Certificate certificate = keyStore.getCertificate(alias);
                        org.bouncycastle.asn1.x509.Certificate x509Cert = CertificateUtil.convertToX509Certificate(certificate);
                        TlsCertificate tlsCert = CertificateUtil.convertToTlsCertificate(certificate);

                        // store all objects
                        certificates.put(alias, certificate);
                        certificateChains.put(alias, new Certificate[]{certificate});

                        x509Certificates.put(alias, x509Cert);
                        x509CertificateChains.put(alias, new org.bouncycastle.asn1.x509.Certificate[]{x509Cert});

                        tlsCertificates.put(alias, tlsCert);
                        tlsCertificateChains.put(alias, new TlsCertificate[]{tlsCert});

                    }

                } catch (Exception ex) {
                    LOGGER.error("Error load alias " + alias, ex);
                }

            }

        } catch (Exception ex) {
            // A failure in listing the aliases ends the load; aliases stored before the failure
            // stay in the maps.
            LOGGER.error("Error loading keystore data", ex);
        }

    }

    @Override
    public boolean isCertificatePresent(String alias) {

        return certificates.containsKey(alias);
    }

    @Override
    public Certificate getCertificate(String alias) {

        return certificates.get(alias);
    }

    @Override
    public Certificate[] getCertificateChain(String alias) {

        return certificateChains.get(alias);
    }

    @Override
    public org.bouncycastle.asn1.x509.Certificate getX509Certificate(String alias) {

        return x509Certificates.get(alias);
    }

    @Override
    public org.bouncycastle.asn1.x509.Certificate[] getX509CertificateChain(String alias) {

        return x509CertificateChains.get(alias);
    }

    @Override
    public TlsCertificate getTlsCertificate(String alias) {

        return tlsCertificates.get(alias);
    }

    @Override
    public TlsCertificate[] getTlsCertificateChain(String alias) {

        return tlsCertificateChains.get(alias);
    }

    @Override
    public List<String> getAliases() {

        // The result follows keystore enumeration order, because the maps are LinkedHashMaps, and
        // it is a new list, so the caller can change it without affecting the repository.
        return new ArrayList<String>(certificates.keySet());
    }

    @Override
    public boolean isPrivateKeyPresent(String alias) {

        return privateKeys.containsKey(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {

        return privateKeys.get(alias);
    }

    @Override
    public AsymmetricKeyParameter getAsymmetricKeyParameter(String alias) {

        return asymmetricKeyParameters.get(alias);
    }

    @Override
    public List<String> getAliasesWithPrivateKey() {

        // This lists only key entries, unlike getAliases, which also includes certificate-only
        // entries.
        return new ArrayList<String>(privateKeys.keySet());
    }

    /**
     * Copies the chain in iteration order, so index 0 stays the entry's own certificate; the two
     * helpers below do the same for the other certificate types.
     */
    private Certificate[] toCertificateArray(Collection<Certificate> certificates) {

        Certificate[] array = new Certificate[certificates.size()];
        int n = 0;
        for (Certificate certificate : certificates) {
            array[n++] = certificate;
        }

        return array;
    }

    private org.bouncycastle.asn1.x509.Certificate[] toX509CertificateArray(Collection<org.bouncycastle.asn1.x509.Certificate> certificates) {

        org.bouncycastle.asn1.x509.Certificate[] array = new org.bouncycastle.asn1.x509.Certificate[certificates.size()];
        int n = 0;
        for (org.bouncycastle.asn1.x509.Certificate certificate : certificates) {
            array[n++] = certificate;
        }

        return array;
    }

    private TlsCertificate[] toTlsCertificateArray(Collection<TlsCertificate> tlsCertificates) {

        TlsCertificate[] array = new TlsCertificate[tlsCertificates.size()];
        int n = 0;
        for (TlsCertificate certificate : tlsCertificates) {
            array[n++] = certificate;
        }

        return array;
    }

}
