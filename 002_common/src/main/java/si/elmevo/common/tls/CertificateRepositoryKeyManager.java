/*
 * Selects a local key and certificate for BouncyCastle TLS from a CertificateRepository. The
 * chooseAlias methods walk the aliases that have a private key and keep those whose key class fits
 * the requested type. They return the first whose leaf certificate passes a date and revocation
 * check without CA signature checking; the multi-type variant also requires the chain to end at
 * one of the requested authorities. The getters then return the chosen alias's certificate, chain
 * and private key directly from the repository.
 */
package si.elmevo.common.tls;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.tls.crypto.TlsCertificate;

import si.elmevo.common.certificate.CertificateChainVerifier;
import si.elmevo.common.certificate.CertificateRepository;

public class CertificateRepositoryKeyManager implements KeyManager {

	private static final String KEY_TYPE_EC = "EC";
	private static final String KEY_TYPE_RSA = "RSA";
	private static final String KEY_TYPE_DSA = "DSA";

	private boolean checkDate = true;
	/**
	 * When set, validity is tested at the current time and at one minute either side; see
	 * generateCalendarsToCheck.
	 */
	private boolean checkWithDateGracePeriod = true;
	private CertificateRepository certificateRepository;
	private RevokedCertificateChecker revokedCertificateChecker;

	public void setCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	public CertificateRepositoryKeyManager() {

	}

	public void setCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
	}

	public void setCheckWithDateGracePeriod(boolean checkWithDateGracePeriod) {
		this.checkWithDateGracePeriod = checkWithDateGracePeriod;
	}

	public CertificateRepositoryKeyManager(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	public void setRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
	}

	@Override
	public String chooseAlias(String keyType) {
		if (certificateRepository != null) {
			// Aliases are tried in the repository's order and the first acceptable one is
			// returned; null means none fit or no repository is set.
			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				AsymmetricKeyParameter privateKey = certificateRepository.getAsymmetricKeyParameter(alias);
				if (privateKey instanceof RSAKeyParameters) {
					if (!KEY_TYPE_RSA.equalsIgnoreCase(keyType)) {
						continue;
					}
				} else if (privateKey instanceof DSAKeyParameters) {
					if (!KEY_TYPE_DSA.equalsIgnoreCase(keyType)) {
						continue;
					}
				} else if (privateKey instanceof ECKeyParameters) {
					if (!KEY_TYPE_EC.equalsIgnoreCase(keyType)) {
						continue;
					}
				}
				// A key that is not RSA, DSA or EC skips the type filter and is judged only on its
				// certificate.
				Certificate certificate = certificateRepository.getX509Certificate(alias);
				if (!isCertificateValid(certificate)) {
					continue;
				}
				return alias;
			}
		}
		return null;
	}

	@Override
	public String chooseAlias(List<String> keyTypes, List<X500Name> certificateAuthorities) {
		if (certificateRepository != null) {
			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				AsymmetricKeyParameter privateKey = certificateRepository.getAsymmetricKeyParameter(alias);
				if (privateKey instanceof RSAKeyParameters) {
					if (!isKeyType(KEY_TYPE_RSA, keyTypes)) {
						continue;
					}
				} else if (privateKey instanceof DSAKeyParameters) {
					if (!isKeyType(KEY_TYPE_DSA, keyTypes)) {
						continue;
					}
				} else if (privateKey instanceof ECKeyParameters) {
					if (!isKeyType(KEY_TYPE_EC, keyTypes)) {
						continue;
					}
				}
				// chain[0] is the leaf whose own validity is tested; the last element is the top
				// of the chain, and its issuer must be one of the requested authorities.
				Certificate[] chain = certificateRepository.getX509CertificateChain(alias);
				if (!isCertificateValid(chain[0])) {
					continue;
				}
				// An empty authority list accepts no alias, since only a name match returns.
				for (X500Name ca : certificateAuthorities) {
					if (areNameEqual(chain[chain.length - 1].getIssuer(), ca) && isChainValid(chain)) {
						return alias;
					}
				}
			}
		}
		return null;
	}

	@Override
	public TlsCertificate getCertificate(String alias) {
		// These getters expect a repository to be set; unlike chooseAlias they do not check for
		// null.
		return certificateRepository.getTlsCertificate(alias);
	}

	@Override
	public TlsCertificate[] getCertificateChain(String alias) {
		return certificateRepository.getTlsCertificateChain(alias);
	}

	@Override
	public AsymmetricKeyParameter getPrivateKey(String alias) {
		return certificateRepository.getAsymmetricKeyParameter(alias);
	}

	@Override
	public List<X500Name> getAllIssuers() {
		List<X500Name> issuers = new LinkedList<>();
		if (certificateRepository == null) {
			return issuers;
		}
		// For each alias the issuer of the last certificate in its chain is collected. If any
		// certificate in that chain is revoked the whole alias is skipped, and an empty chain adds
		// nothing because issuer stays null.
		aliases: for (String alias : certificateRepository.getAliases()) {
			Certificate[] certificateChain = certificateRepository.getX509CertificateChain(alias);
			X500Name issuer = null;
			for (Certificate certificate : certificateChain) {
				if (revokedCertificateChecker != null && revokedCertificateChecker.isCertificateRevoked(certificate)) {
					continue aliases;
				}
				issuer = certificate.getIssuer();
			}
			if (issuer != null) {
				issuers.add(issuer);
			}
		}
		return issuers;
	}

	protected boolean isCertificateValid(Certificate certificate) {
		// Checks one certificate for date and revocation only; the CA signature check is turned
		// off.
		return new CertificateChainVerifier()
				.withCheckDate(checkDate)
				.withCalendars(generateCalendarsToCheck())
				.withCertificate(certificate)
				.withRevokedCertificateChecker(revokedCertificateChecker)
				.withCheckCaSignature(false)
				.isValid();
	}

	protected Calendar[] generateCalendarsToCheck() {
		// Example: at 12:00:00 this yields 12:00:00, 11:59:00 and 12:01:00, in that order.
		if (checkWithDateGracePeriod) {
			Calendar now = Calendar.getInstance();
			Calendar past = (Calendar) now.clone();
			past.add(Calendar.SECOND, -60);
			Calendar future = (Calendar) now.clone();
			future.add(Calendar.SECOND, 60);
			return new Calendar[] { now, past, future };
		} else {
			return new Calendar[] { Calendar.getInstance() };
		}
	}

	protected boolean isKeyType(String keyType, List<String> possibleKeyTypes) {
		for (String kt : possibleKeyTypes) {
			if (keyType.equalsIgnoreCase(kt)) {
				return true;
			}
		}
		return false;
	}

	protected boolean areNameEqual(X500Name name1, X500Name name2) {
		return name1.equals(name2);
	}

	protected boolean isChainValid(Certificate[] chain) {
		// Applies the same checks as isCertificateValid to the whole chain.
		return new CertificateChainVerifier()
				.withCheckDate(checkDate)
				.withCalendars(generateCalendarsToCheck())
				.withCertificate(chain)
				.withRevokedCertificateChecker(revokedCertificateChecker)
				.withCheckCaSignature(false)
				.isValid();
	}

}
