/*
 * Each instance holds one test CA, created when the instance is built, and issues leaf
 * certificates and PKCS12 key stores under it. Certificates from issue reuse the CA's
 * CertificateData as issuer data and its key pair for signing. issueWithAlternativeNames builds
 * with BouncyCastle directly and uses the CA's subject as issuer. Every certificate made here is
 * valid from one day before its creation to one day after.
 */
package si.elmevo.common.x509cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import sun.security.x509.X509CertImpl;

/**
 * A CA made with CertificateGenerator, and certificates and key stores issued under it.
 */
public class TestPki {

	public static final String PASSWORD = "secret";

	/**
	 * Declared before ca, because field initializers run in textual order and ca needs these keys.
	 */
	public final KeyPair caKeys = keys();
	public final CertificateData caData = data("Test CA");
	/**
	 * Marked for signing so that it can act as issuer; X509CertTest expects this flag on the CA
	 * and not on leaves.
	 */
	public final X509CertImpl ca = generator("Test CA", caKeys).withIsUsedForSigning(true).generate();

	public static KeyPair keys() {
		// Each call makes a new 2048-bit RSA pair, so callers that need distinct keys simply call
		// it again.
		return new KeyPairGenerator().withKeyType(KeyType.RSA).withKeySize(2048).generate();
	}

	public static CertificateData data(String commonName) {
		CertificateData data = new CertificateData();
		data.setCommonName(commonName);
		data.setOrganizationUnit("Development");
		data.setOrganization("Elmevo");
		data.setCity("Ljubljana");
		data.setState("Osrednjeslovenska");
		data.setCountry("SI");
		return data;
	}

	private static CertificateGenerator generator(String commonName, KeyPair keys) {
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so the validity spans two days centred on now.
		return new CertificateGenerator().withCertificateData(data(commonName)).withKeyPair(keys)
				.withValidPeriod(new Date(now - 86400000L), new Date(now + 86400000L)).withSigningAlgorithm(SigningAlgorithm.SHA256withRSA);
	}

	public X509CertImpl issue(String commonName, KeyPair keys) {
		// caData fills the issuer side of the new certificate, so issuer fields such as common
		// name Test CA and city Ljubljana come from it.
		return generator(commonName, keys).withIssuerCertificateData(caData).withIssuerKeyPair(caKeys).generate();
	}

	/** Signed by the CA with BouncyCastle: alternative names and no key-usage extension. */
	public X509Certificate issueWithAlternativeNames(String commonName, KeyPair keys, GeneralName... names) throws Exception {
		long now = System.currentTimeMillis();
		// The current time in milliseconds doubles as the serial number.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca.getSubjectX500Principal(), BigInteger.valueOf(now),
				new Date(now - 86400000L), new Date(now + 86400000L), new X500Principal("CN=" + commonName), keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	/** The CA as a trusted entry, and the key with its chain when one is given. */
	public KeyStore keyStore(String alias, KeyPair keys, Certificate... chain) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// Loading with a null stream creates an empty store; this must happen before any entry is
		// set.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("ca", ca);
		// With null keys only the CA entry is stored. Otherwise the private key is stored under
		// alias, protected with PASSWORD, and carries the given chain.
		if (keys != null) keyStore.setKeyEntry(alias, keys.getPrivate(), PASSWORD.toCharArray(), chain);
		return keyStore;
	}
}
