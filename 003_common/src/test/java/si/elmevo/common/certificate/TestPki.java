/*
 * Builds a small PKI once per JVM: a self-signed CA, then a "localhost" leaf whose issuer data
 * copies the CA's subject and which is signed with the CA's private key. Both are valid from FROM
 * to UNTIL unless a caller of leaf passes another period. Static fields initialise in textual
 * order, so FROM and UNTIL must come before CA, CA_KEYS before CA, and LEAF_KEYS and CA_KEYS
 * before LEAF; moving a field above one it uses leaves that one null at initialisation. subject
 * supplies the shared distinguished name, and caIssuerData repeats the same values.
 */
package si.elmevo.common.certificate;

import java.security.KeyPair;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Test fixture: a CA and a "localhost" leaf signed by it, made once with the project's generator.
 */
public final class TestPki {

    public static final String CA_NAME = "Test CA";
    /**
     * One hour before class load, cut to whole seconds: a class loaded at 10:30:15.7 gives
     * 09:30:15, and UNTIL two days after that.
     */
    public static final Instant FROM = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(1, ChronoUnit.HOURS);
    public static final Instant UNTIL = FROM.plus(2, ChronoUnit.DAYS);

    public static final KeyPair CA_KEYS = KeyPairUtil.generateKeyPair(KeyType.RSA, 2048);
    /**
     * The CA signs its own public key with its own private key and sets no issuer data; withIsCa
     * and withIsUsedForSigning mark it as a signing CA.
     */
    public static final Certificate CA = subject(CA_NAME).withPublicKey(CA_KEYS.getPublic()).withIssuerPrivateKey(CA_KEYS.getPrivate())
            .withIsCa(true).withIsUsedForSigning(true).generate();
    public static final KeyPair LEAF_KEYS = KeyPairUtil.generateKeyPair(KeyType.RSA, 2048);
    public static final Certificate LEAF = leaf(FROM, UNTIL);

    private TestPki() {
    }

    public static CertificateGenerator subject(String commonName) {
        return new CertificateGenerator().withCountry("SI").withState("Osrednjeslovenska").withCity("Ljubljana").withOrganization("Elmevo")
                .withOrganizationUnit("Test").withCommonName(commonName).withValidPeriod(FROM, UNTIL);
    }

    /**
     * Returns a new IssuerData on each call, with the same six name values that subject(CA_NAME)
     * sets, so a leaf's issuer names match the CA's subject; changing one side alone breaks that
     * match.
     */
    public static IssuerData caIssuerData() {
        IssuerData issuerData = new IssuerData();
        issuerData.setCountry("SI");
        issuerData.setState("Osrednjeslovenska");
        issuerData.setCity("Ljubljana");
        issuerData.setOrganization("Elmevo");
        issuerData.setOrganizationUnit("Test");
        issuerData.setCommonName(CA_NAME);
        return issuerData;
    }

    /** A "localhost" leaf signed by the CA, valid in the given period. */
    public static Certificate leaf(Instant from, Instant until) {
        // The given period is set after the FROM..UNTIL one that subject already applied, so tests
        // can build expired or not-yet-valid leaves with the same keys.
        return subject("localhost").withHostnames("localhost").withValidPeriod(from, until).withPublicKey(LEAF_KEYS.getPublic())
                .withIssuerData(caIssuerData()).withIssuerPrivateKey(CA_KEYS.getPrivate()).generate();
    }

    /** A self-signed certificate that no test repository trusts. */
    public static Certificate selfSigned(KeyPair keys) {
        // Like the CA, it has no issuer data and is signed with its own private key, but it is not
        // marked as a CA.
        return subject("localhost").withHostnames("localhost").withPublicKey(keys.getPublic()).withIssuerPrivateKey(keys.getPrivate()).generate();
    }
}
