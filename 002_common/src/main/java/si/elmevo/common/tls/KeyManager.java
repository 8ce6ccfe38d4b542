/*
 * Contract for picking a local TLS key: an alias is chosen by key type, optionally restricted to
 * issuing authorities, and its certificate, chain and private key are then fetched by that alias.
 */
package si.elmevo.common.tls;

import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.tls.crypto.TlsCertificate;

public interface KeyManager {

	String chooseAlias(String keyType);

	String chooseAlias(List<String> keyTypes, List<X500Name> certificateAuthorities);

	TlsCertificate getCertificate(String alias);

	TlsCertificate[] getCertificateChain(String alias);

	AsymmetricKeyParameter getPrivateKey(String alias);

	List<X500Name> getAllIssuers();

}
