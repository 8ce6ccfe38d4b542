/*
 * Exposes the static JKS keystore builders of KeyStoreUtil as instance methods. Each method passes
 * its arguments straight through and returns the result unchanged. The class holds no state, so
 * the keystore type, the checks and the exceptions all come from KeyStoreUtil.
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

/**
 * Delegates to KeyStoreUtil, but can be used as a dependency
 *
 */
public class KeyStoreFactory {
	
	public KeyStore generateEmpty() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.generateEmpty();
	}
	
	/**
	 * The password is needed for the integrity check when loading, and a null password fails
	 * because it is converted to a char array.
	 */
	public KeyStore loadFromInputStream(InputStream inputStream, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException {
		return KeyStoreUtil.loadFromInputStream(inputStream, password);
	}
	
	/**
	 * The result holds one key entry under the alias, with a chain that contains only the given
	 * certificate.
	 */
	public KeyStore generateFromCertificateAndPrivateKey(String alias, Certificate certificate, PrivateKey privateKey, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.generateFromCertificateAndPrivateKey(alias, certificate, privateKey, password);
	}
	
	public KeyStore generateFromCertificate(String alias, Certificate certificate) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.generateFromCertificate(alias, certificate);
	}

	/**
	 * Each map key becomes an alias; an empty map gives an empty keystore.
	 */
	public KeyStore generateFromCertificates(Map<String, Certificate> certificates) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.generateFromCertificates(certificates);
	}
	
	/**
	 * The certificate is read before the private key, and a null result from either loader is
	 * raised as a RuntimeException.
	 */
	public KeyStore generateFromCertificateAndPrivateKeyStreams(String alias, InputStream certificateStream, InputStream privateKeyStream, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.generateFromCertificateAndPrivateKeyStreams(alias, certificateStream, privateKeyStream, password);
	}
	
	public KeyStore generateFromCertificateStream(String alias, InputStream certificateStream) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.generateFromCertificateStream(alias, certificateStream);
	}
	
}
