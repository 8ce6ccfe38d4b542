/*
 * Loads every entry of a Java KeyStore once and serves it from in-memory maps as Bouncy Castle
 * objects: ASN.1 certificates, TLS certificates and private key parameters. Each constructor that
 * takes a keystore, and each setter, calls loadData, which rebuilds all five maps from scratch.
 * The getters only read those maps, so later changes to the keystore are not seen until a setter
 * is called again. Nothing is loaded until both the keystore and the password are non-null, so
 * after the no-argument constructor both setters must be called.
 */
package si.elmevo.common.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.certificate.KeyUtil;
import si.elmevo.common.x509cert.CertificateUtil;

public class KeystoreBcCertificateRepository implements BcCertificateRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeystoreBcCertificateRepository.class);

    /**
     * Source keystore, read only inside loadData and never by the getters.
     */
    private KeyStore keyStore;
    /**
     * Password used for every private key entry; when it is null the maps stay empty at the next
     * load.
     */
    private char[] password;
    /**
     * TLS crypto instance that each BcTlsCertificate is bound to; it is replaced at every load
     * before any conversion runs.
     */
    private BcTlsCrypto bcTlsCrypto;

    /**
     * Leaf certificate per alias, for both key entries and certificate entries; its key set is
     * what getAliases returns, in keystore enumeration order.
     */
    private Map<String, Certificate> certificates = new LinkedHashMap<>();
    private Map<String, Certificate[]> certificateChains = new LinkedHashMap<>();
    private Map<String, BcTlsCertificate> bcTlsCertificates = new LinkedHashMap<>();
    private Map<String, BcTlsCertificate[]> bcTlsCertificateChains = new LinkedHashMap<>();
    /**
     * Holds only key entries whose key converted, so its keys are a subset of those in
     * certificates.
     */
    private Map<String, AsymmetricKeyParameter> privateKeys = new LinkedHashMap<>();

    /**
     * Leaves every map empty; setKeyStore and setPassword must both be called before anything is
     * loaded.
     */
    public KeystoreBcCertificateRepository() {

    }

    public KeystoreBcCertificateRepository(KeyStore keyStore) {
        this.keyStore = keyStore;
        // A fixed default password is assumed when none is given.
        this.password = "changeit".toCharArray();

        loadData();
    }

    /**
     * A null password leaves the field null, so loadData skips loading and every lookup returns
     * null or false.
     */
    public KeystoreBcCertificateRepository(KeyStore keyStore, String password) {
        this.keyStore = keyStore;
        if (password != null) {
            this.password = password.toCharArray();
        }

        loadData();
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
        loadData();
    }

    public void setPassword(String password) {
        if (password != null) {
            this.password = password.toCharArray();
        } else {
            this.password = null;
        }
        loadData();
    }

    /**
     * Rebuilds the caches; with no keystore or no password the maps simply stay empty.
     */
    private void loadData() {
        bcTlsCrypto = new BcTlsCrypto(new SecureRandom());

        // All maps are cleared, so no entry outlives an alias that has since gone.
        certificates.clear();
        certificateChains.clear();
        bcTlsCertificates.clear();
        bcTlsCertificateChains.clear();
        privateKeys.clear();
        if (keyStore != null && password != null) {
            try {
                Enumeration<String> aliasEnumeration = keyStore.aliases();
                while (aliasEnumeration.hasMoreElements()) {
                    String alias = aliasEnumeration.nextElement();
                    // Failures are caught and logged per alias, so one bad entry does not stop the
                    // rest; because the certificate maps are filled before the key is read, an
                    // alias whose key fails to load keeps its certificates but has no private key.
                    try {
                        if (keyStore.isKeyEntry(alias)) {
                            List<Certificate> chain = new LinkedList<>();
                            List<BcTlsCertificate> bcTlsChain = new LinkedList<>();

                            // This local array shadows the certificates field, which is why the
                            // map below is reached through this.
                            java.security.cert.Certificate[] certificates = keyStore.getCertificateChain(alias);
                            for (java.security.cert.Certificate certificate : certificates) {
                                Certificate cert = convertToCertificate(certificate);
                                chain.add(cert);

                                BcTlsCertificate bcTlsCert = convertToBcTlsCertificate(certificate);
                                bcTlsChain.add(bcTlsCert);
                            }

                            // Both chain forms keep the keystore order, and element 0, the entry's
                            // own certificate, is also stored as the single certificate.
                            certificateChains.put(alias, chain.toArray(new Certificate[chain.size()]));
                            this.certificates.put(alias, chain.get(0));

                            bcTlsCertificateChains.put(alias, bcTlsChain.toArray(new BcTlsCertificate[bcTlsChain.size()]));
                            bcTlsCertificates.put(alias, bcTlsChain.get(0));

                            // The same password unlocks every key entry.
                            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, password);
                            AsymmetricKeyParameter asymmetricKeyParameter = convertPrivateKey(privateKey);
                            privateKeys.put(alias, asymmetricKeyParameter);
                        } else {
                            // Entries without a key get a one-element chain holding just their
                            // certificate, and no private key.
                            java.security.cert.Certificate certificate = keyStore.getCertificate(alias);
                            Certificate cert = convertToCertificate(certificate);
                            certificates.put(alias, cert);
                            certificateChains.put(alias, new Certificate[] { cert });

                            BcTlsCertificate bcTlsCertificate = convertToBcTlsCertificate(certificate);
                            bcTlsCertificates.put(alias, bcTlsCertificate);
                            bcTlsCertificateChains.put(alias, new BcTlsCertificate[] { bcTlsCertificate });
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error load alias " + alias, e);
                    }
                }

            } catch (Exception e) {
                // Only errors outside the per-alias loop, such as failing to list the aliases, end
                // here; maps filled so far are kept.
                LOGGER.error("Error loading keystore data", e);
            }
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
    public BcTlsCertificate getBcTlsCertificate(String alias) {
        return bcTlsCertificates.get(alias);
    }

    @Override
    public BcTlsCertificate[] getBcTlsCertificateChain(String alias) {
        return bcTlsCertificateChains.get(alias);
    }

    @Override
    public List<String> getAliases() {
        // Returns a new list, so callers may change it without touching the cache.
        return new LinkedList<>(certificates.keySet());
    }

    @Override
    public boolean isPrivateKeyPresent(String alias) {
        return privateKeys.containsKey(alias);
    }

    @Override
    public AsymmetricKeyParameter getPrivateKey(String alias) {
        return privateKeys.get(alias);
    }

    @Override
    public List<String> getAliasesWithPrivateKey() {
        return new LinkedList<>(privateKeys.keySet());
    }

    /**
     * Reads only the first PEM object from the stream.
     */
    private PemObject readPemObject(InputStream inputStream) throws IOException {
        PemReader pemReader = null;
        try {
            pemReader = new PemReader(new InputStreamReader(inputStream));
            return pemReader.readPemObject();
        } finally {
            try {
                pemReader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Round-trips through PEM text: CertificateUtil writes the certificate as Base64 PEM, it is
     * parsed back, and the DER content becomes an ASN.1 certificate; any PEM label not ending in
     * CERTIFICATE raises an IOException.
     */
    private Certificate convertToCertificate(java.security.cert.Certificate certificate) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        CertificateUtil.saveCertificateAsBase64(certificate, buffer);

        PemObject p = readPemObject(new ByteArrayInputStream(buffer.toByteArray()));
        if (p.getType().endsWith("CERTIFICATE")) {
            return Certificate.getInstance(p.getContent());
        } else {
            throw new IOException("Invalid object type: " + p.getType());
        }
    }

    /**
     * Uses the DER encoding directly with the crypto set up in loadData, so it must not run before
     * bcTlsCrypto is assigned.
     */
    private BcTlsCertificate convertToBcTlsCertificate(java.security.cert.Certificate certificate) throws IOException, CertificateEncodingException {
        return new BcTlsCertificate(bcTlsCrypto, certificate.getEncoded());
    }

    /**
     * Writes the key as PEM with KeyUtil and chooses the conversion from the label. The RSA test
     * must come first, because the label RSA PRIVATE KEY also ends in PRIVATE KEY; for that label
     * the CRT fields are copied straight from the Java key, which must then be an
     * RSAPrivateCrtKey. Any other PRIVATE KEY label is parsed from its DER content by
     * PrivateKeyFactory, and every other label raises an IOException.
     */
    private AsymmetricKeyParameter convertPrivateKey(PrivateKey privateKey) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        KeyUtil.savePrivateKey(privateKey, buffer);

        PemObject p = readPemObject(new ByteArrayInputStream(buffer.toByteArray()));
        if (p.getType().endsWith("RSA PRIVATE KEY")) {
            RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) privateKey;
            return new RSAPrivateCrtKeyParameters(rsaPrivateCrtKey.getModulus(), rsaPrivateCrtKey.getPublicExponent(), rsaPrivateCrtKey.getPrivateExponent(), rsaPrivateCrtKey.getPrimeP(),
                    rsaPrivateCrtKey.getPrimeQ(), rsaPrivateCrtKey.getPrimeExponentP(), rsaPrivateCrtKey.getPrimeExponentQ(), rsaPrivateCrtKey.getCrtCoefficient());
        } else if (p.getType().endsWith("PRIVATE KEY")) {
            return PrivateKeyFactory.createKey(p.getContent());
        } else {
            throw new IOException("Invalid object type: " + p.getType());
        }
    }
}
