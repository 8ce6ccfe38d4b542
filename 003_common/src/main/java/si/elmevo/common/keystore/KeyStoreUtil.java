/*
 * Builds in-memory JKS key stores that are empty, loaded from a stream, or filled with certificate
 * entries and possibly a private key entry under a given alias. Each method creates a fresh store
 * and calls load before adding entries, because a KeyStore refuses entry operations until it has
 * been loaded. The stream-based variants parse the certificate and key through the x509cert
 * helpers, and a null parse result becomes a RuntimeException before anything is stored.
 */
package si.elmevo.common.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Map;

import si.elmevo.common.x509cert.CertificateUtil;
import si.elmevo.common.x509cert.KeyUtil;

public class KeyStoreUtil {

	public static KeyStore generateEmpty() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		// Loading from a null stream initialises an empty store; no data is read, so the empty
		// password has nothing to verify.
		keyStore.load(null, new char[0]);

		return keyStore;
	}

	public static KeyStore loadFromInputStream(InputStream inputStream, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		// The password must be non-null because toCharArray is called on it; for JKS, a wrong
		// password or data that is not a JKS store makes load throw.
		keyStore.load(inputStream, password.toCharArray());

		return keyStore;
	}

	public static KeyStore generateFromCertificateAndPrivateKey(String alias, Certificate certificate, PrivateKey privateKey, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, new char[0]);
		keyStore.setCertificateEntry(alias, certificate);
		// setKeyEntry overrides whatever entry already exists under the alias, so the store ends
		// with one key entry whose chain is just this certificate, protected by the given
		// password.
		keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), new Certificate [] {certificate});

		return keyStore;
	}

	public static KeyStore generateFromCertificate(String alias, Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, new char[0]);
		keyStore.setCertificateEntry(alias, certificate);

		return keyStore;
	}

	public static KeyStore generateFromCertificates(Map<String, Certificate> certificates) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, new char[0]);

		// Each map key becomes an alias; an empty map yields an empty but loaded store.
		for(Map.Entry<String, Certificate> entry: certificates.entrySet()) {
			keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
		}

		return keyStore;
	}

	public static KeyStore generateFromCertificateAndPrivateKeyStreams(String alias, InputStream certificateStream, InputStream privateKeyStream, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, new char[0]);

		Certificate certificate = CertificateUtil.loadCertificate(certificateStream);
		// The key is never read if the certificate fails, so no half-filled store is returned.
		if(certificate == null) {
			throw new RuntimeException("Error loading certificate");
		}
		keyStore.setCertificateEntry(alias, certificate);

		PrivateKey privateKey = KeyUtil.loadPrivateKey(privateKeyStream);
		if(privateKey == null) {
			throw new RuntimeException("Error loading private key");
		}
		// The parsed certificate forms the key's one-element chain and replaces the certificate
		// entry stored under the same alias just above.
		keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), new Certificate [] {certificate});

		return keyStore;
	}

	public static KeyStore generateFromCertificateStream(String alias, InputStream certificateStream) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, new char[0]);

		Certificate certificate = CertificateUtil.loadCertificate(certificateStream);
		if(certificate == null) {
			throw new RuntimeException("Error loading certificate");
		}
		keyStore.setCertificateEntry(alias, certificate);

		return keyStore;
	}

}
