package si.elmevo.common.certificate;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.tls.crypto.TlsCertificate;

/**
 * The central point to access certificates.
 */
public interface CertificateRepository
{

	/**
	 * Is there certificate present for specific alias
	 * @param alias alias
	 * @return true if certificate is registered
	 */
	boolean isCertificatePresent(String alias);

	/**
	 * Returns specific {@link Certificate}
	 * @param alias alias
	 * @return certificate
	 */
	Certificate getCertificate(String alias);

	/**
	 * Returns specific {@link Certificate} certificate chain
	 * @param alias alias
	 * @return certificate chain
	 */
	Certificate[] getCertificateChain(String alias);

	/**
	 * Returns specific x509 {@link org.bouncycastle.asn1.x509.Certificate}
	 * @param alias alias
	 * @return certificate
	 */
	org.bouncycastle.asn1.x509.Certificate getX509Certificate(String alias);

	/**
	 * Returns specific x509 {@link org.bouncycastle.asn1.x509.Certificate} certificate chain
	 * @param alias alias
	 * @return certificate chain
	 */
	org.bouncycastle.asn1.x509.Certificate[] getX509CertificateChain(String alias);

	/**
	 * Returns specific {@link TlsCertificate}
	 * @param alias alias
	 * @return certificate
	 */
	TlsCertificate getTlsCertificate(String alias);

	/**
	 * Returns specific {@link TlsCertificate} certificate chain
	 * @param alias alias
	 * @return certificate chain
	 */
	TlsCertificate[] getTlsCertificateChain(String alias);

	/**
	 * Returns all certificate aliases registered in repository
	 * @return aliases
	 */
	List<String> getAliases();

	/**
	 * Is there private key present for specific alias
	 * @param alias alias
	 * @return true if certificate has private key
	 */
	boolean isPrivateKeyPresent(String alias);

	/**
	 * Gets private key for specific certificate alias
	 * @param alias alias
	 * @return private key
	 */
	PrivateKey getPrivateKey(String alias);

	/**
	 * Gets private key in internal cipher format for specific certificate alias
	 * @param alias alias
	 * @return private key
	 */
	AsymmetricKeyParameter getAsymmetricKeyParameter(String alias);

	/**
	 * Returns all certificate aliases which also have private key registered in repository
	 * @return aliases
	 */
	List<String> getAliasesWithPrivateKey();

}
