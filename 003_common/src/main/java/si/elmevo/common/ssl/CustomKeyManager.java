/*
 * Acts as a JSSE key manager that picks a local certificate and private key from a
 * CertificateAndKeyRepository for TLS client and server handshakes. Every alias lookup, whether it
 * lists aliases or picks one, runs the same filter over the repository's aliases that have a
 * private key. The key algorithm must match, the end certificate must pass
 * CertificateChainVerifier, and when the peer names acceptable issuers, the top of the alias's
 * chain must be issued by one of them and the whole chain must verify. When the repository stores
 * only a single certificate, the chain is rebuilt by searching the repository for each issuer in
 * turn. The checkDate and grace-period flags and the optional revocation checker are shared by
 * every verification.
 */
package si.elmevo.common.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.RegexUtil;
import si.elmevo.common.x509cert.CertificateUtil;

import sun.security.x509.CertificateIssuerName;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class CustomKeyManager extends X509ExtendedKeyManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CustomKeyManager.class);

	private static final String KEY_TYPE_EC = "EC";
	private static final String KEY_TYPE_RSA = "RSA";
	private static final String KEY_TYPE_DSA = "DSA";

	/**
	 * Both flags are read on every verification, so changing them takes effect on the next lookup;
	 * the grace flag decides whether one instant or three are handed to the verifier.
	 */
	private boolean checkDate = true;
	private boolean checkWithDateGracePeriod = true;

	/**
	 * Passed unchanged to every verifier and may stay null.
	 */
	private RevokedCertificateChecker revokedCertificateChecker;
	/**
	 * Must be set through the constructor or setter before any lookup. If it is null, every lookup
	 * fails with an exception, and the catch blocks turn that into a null result.
	 */
	private CertificateAndKeyRepository certificateRepository;

	/* CONSTRUCTORS */

	public CustomKeyManager() {
	}

	public CustomKeyManager(CertificateAndKeyRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	/* SETTERS */

	public void setCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
	}

	public void setCheckWithDateGracePeriod(boolean checkWithDateGracePeriod) {
		this.checkWithDateGracePeriod = checkWithDateGracePeriod;
	}

	public void setRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
	}

	public void setCertificateRepository(CertificateAndKeyRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	/* PUBLIC */
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		// Client and server requests go through the same filtering; the socket or engine argument
		// is ignored.
		return getAliases(keyType, issuers);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// Clients are offered several key types, so the array overload is used and the first alias
		// that passes wins.
		return chooseAlias(keyType, issuers);
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return chooseAlias(keyType, issuers);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return getAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		// Servers are asked for one key type at a time, so the single-type overload with exact
		// matching is used.
		return chooseAlias(keyType, issuers);
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return chooseAlias(keyType, issuers);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Any failure, including an unknown alias or a chain entry that is not an X509Certificate,
		// is logged and reported as null instead of being thrown to the TLS stack.
		try {
			LOGGER.trace("Searching for chain for [{}]", alias);
			List<X509Certificate> chain = loadCertificateChain(alias);
			LOGGER.trace("Chain size: {}", chain.size());
			return chain.toArray(new X509Certificate[chain.size()]);
		} catch (Exception e) {
			LOGGER.error("Error loading certificate chain", e);
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		LOGGER.trace("Searching for private key for [{}]", alias);
		// Asking the repository first turns an alias without a key into a null result.
		if (!certificateRepository.isPrivateKeyPresent(alias)) {
			return null;
		}
		return certificateRepository.getPrivateKey(alias);
	}

	/* PROTECTED */

	protected String[] getAliases(String keyType, Principal[] issuers) {
		// Collects every alias that passes the same filter as chooseAlias, in the repository's
		// order. It returns an empty array when none match and null when an exception escapes the
		// loop.
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Searching for aliasses with key type [{}] and issuers [{}]", keyType, issuers);
			}
			List<String> aliases = new LinkedList<String>();
			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				PrivateKey privateKey = certificateRepository.getPrivateKey(alias);
				// The key type comes from the private key's interface: RSA, DSA or EC. Any other
				// key never matches, and the comparison with keyType is exact and case-sensitive.
				boolean matchingKeyType = (privateKey instanceof RSAPrivateKey ? KEY_TYPE_RSA.equals(keyType) : privateKey instanceof DSAPrivateKey ? KEY_TYPE_DSA.equals(keyType) : privateKey instanceof ECPrivateKey ? KEY_TYPE_EC.equals(keyType) : false);
				if (!matchingKeyType) {
					continue;
				}
				X509Certificate certificate = (X509Certificate) certificateRepository.getCertificate(alias);
				// The end certificate is checked on its own before any chain is built, so expired
				// or revoked leaves are dropped without a repository search for issuers.
				if (!isCertificateValid(certificate)) {
					continue;
				}
				// A null or empty issuer list means the peer accepts any issuer, so the
				// certificate check alone is enough.
				if (issuers == null || issuers.length == 0) {
					aliases.add(alias);
				} else {
					List<X509Certificate> chain = loadCertificateChain(alias);
					for (Principal principal : issuers) {
						// The last chain element is the topmost certificate, and its issuer name
						// is compared with each requested principal. Because of the &&, the full
						// chain is verified only after a name matches, and break stops a second
						// add of the same alias.
						if (isUsedBy(chain.get(chain.size() - 1), principal) && isChainValid(chain)) {
							aliases.add(alias);
							break;
						}
					}
				}
			}
			return aliases.toArray(new String[aliases.size()]);
		} catch (Exception e) {
			// Exceptions other than CertificateException raised by the verifier also end up here,
			// so one bad alias makes the whole result null.
			LOGGER.error("Error getting aliases", e);
			return null;
		}
	}

	/**
	 * Same filter as getAliases, but it returns the first passing alias or null. Key types are
	 * matched case-insensitively through isKeyType.
	 */
	protected String chooseAlias(String[] keyTypes, Principal[] issuers) {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Searching for aliasses with key types [{}] and issuers [{}]", keyTypes, issuers);
			}
			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				PrivateKey privateKey = certificateRepository.getPrivateKey(alias);
				boolean matchingKeyType = (privateKey instanceof RSAPrivateKey ? isKeyType(KEY_TYPE_RSA, keyTypes) : privateKey instanceof DSAPrivateKey ? isKeyType(KEY_TYPE_DSA, keyTypes) : privateKey instanceof ECPrivateKey ? isKeyType(KEY_TYPE_EC, keyTypes) : false);
				if (!matchingKeyType) {
					continue;
				}
				X509Certificate certificate = (X509Certificate) certificateRepository.getCertificate(alias);
				if (!isCertificateValid(certificate)) {
					continue;
				}
				if (issuers == null || issuers.length == 0) {
					return alias;
				} else {
					List<X509Certificate> chain = loadCertificateChain(alias);
					for (Principal principal : issuers) {
						if (isUsedBy(chain.get(chain.size() - 1), principal) && isChainValid(chain)) {
							return alias;
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			LOGGER.error("Error getting aliases", e);
			return null;
		}
	}

	/**
	 * Single key type variant used by the server callbacks; the key type match is exact, as in
	 * getAliases.
	 */
	protected String chooseAlias(String keyType, Principal[] issuers) {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Choosing alias with key type [{}] and issuers [{}]", keyType, issuers);
			}
			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				PrivateKey privateKey = certificateRepository.getPrivateKey(alias);
				boolean matchingKeyType = (privateKey instanceof RSAPrivateKey ? KEY_TYPE_RSA.equals(keyType) : privateKey instanceof DSAPrivateKey ? KEY_TYPE_DSA.equals(keyType) : privateKey instanceof ECPrivateKey ? KEY_TYPE_EC.equals(keyType) : false);
				if (!matchingKeyType) {
					continue;
				}
				X509Certificate certificate = (X509Certificate) certificateRepository.getCertificate(alias);
				if (!isCertificateValid(certificate)) {
					continue;
				}
				if (issuers == null || issuers.length == 0) {
					return alias;
				} else {
					List<X509Certificate> chain = loadCertificateChain(alias);
					for (Principal principal : issuers) {
						if (isUsedBy(chain.get(chain.size() - 1), principal) && isChainValid(chain)) {
							return alias;
						}
					}
				}
			}
			return null;
		} catch (Exception e) {
			LOGGER.error("Error getting aliases", e);
			return null;
		}
	}

	protected List<X509Certificate> loadCertificateChain(String alias) throws Exception {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();
		// Each element is cast to X509Certificate, so a non-X.509 entry throws and callers report
		// null.
		Certificate[] certChain = certificateRepository.getCertificateChain(alias);
		for (Certificate certificate : certChain) {
			chain.add((X509Certificate) certificate);
		}
		// Only a one-element chain is extended. For example, a stored leaf issued by an
		// intermediate that is in turn issued by a root becomes [leaf, intermediate, root] if both
		// are in the repository; longer stored chains are used as they are.
		if (chain.size() == 1) {
			X509Certificate cert = chain.get(0);
			while (cert != null) {
				// Requires the JDK's X509CertImpl class. The walk stops when getIssuer finds no
				// verified issuer.
				cert = getIssuer((X509CertImpl) cert);
				if (cert != null) {
					chain.add(cert);
				}
			}
		}
		return chain;
	}

	@SuppressWarnings("restriction")
	protected boolean isUsedBy(X509Certificate certificate, Principal principal) {
		try {
			X509CertImpl certImpl = (X509CertImpl) certificate;
			// Reads the issuer field through the JDK's internal certificate info. That field may
			// hold an X500Name directly or a CertificateIssuerName wrapper, so both forms are
			// unwrapped.
			X509CertInfo certInfo = (X509CertInfo) certImpl.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
			X500Name issuerName;
			if (certInfo.get(X509CertInfo.ISSUER) instanceof sun.security.x509.X500Name) {
				issuerName = (sun.security.x509.X500Name) certInfo.get(X509CertInfo.ISSUER);
			} else {
				CertificateIssuerName issuer = (CertificateIssuerName) certInfo.get(X509CertInfo.ISSUER);
				issuerName = (X500Name) issuer.get(CertificateIssuerName.DN_NAME);
			}
			String isserNameString = normalizeNameString(issuerName.getName());
			String principalNameString = normalizeNameString(principal.getName());
			return isserNameString.equals(principalNameString);
		} catch (Exception e) {
			// Any parsing or cast failure counts as "not issued by this principal" rather than
			// aborting the lookup.
			LOGGER.trace("Error checking issuer name", e);
			return false;
		}
	}

	/**
	 * For example, "CN=a, O=b" and "CN=a,O=b" both become "CN=a,O=b".
	 */
	protected String normalizeNameString(String nameString) {
		// drop the space after commas so differently formatted names compare equal
		return nameString.replaceAll(RegexUtil.escapePattern(", "), ",");
	}

	protected boolean isChainValid(List<X509Certificate> chain) {
		try {
			// The whole chain is checked at the configured instants with the CA check turned off.
			// Only a CertificateException means invalid; other exceptions reach the caller's
			// catch.
			new CertificateChainVerifier()
					.withCheckDate(checkDate)
					.withCalendars(generateCalendarsToCheck())
					.withCertificateChain(chain)
					.withRevokedCertificateChecker(revokedCertificateChecker)
					.withNoCaCheck(true)
					.check();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	protected X509Certificate getIssuer(X509CertImpl certificate) throws Exception {
		// Searches all repository aliases, not only those with keys. A candidate is returned only
		// if CertificateUtil accepts it as the issuer and the certificate's signature verifies
		// with its public key. A failed signature check is swallowed so the search goes on, and
		// null means no issuer was found.
		for (String alias : certificateRepository.getAliases()) {
			X509CertImpl candidate = (X509CertImpl) certificateRepository.getCertificate(alias);
			if (CertificateUtil.isIssuedBy(certificate, candidate, true)) {
				try {
					certificate.verify(candidate.getPublicKey());
					return candidate;
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Case-insensitive match, so "rsa" in the offered list matches the RSA constant. A null array
	 * throws, and chooseAlias reports that as null.
	 */
	protected boolean isKeyType(String keyType, String[] possibleKeyTypes) {
		for (String kt : possibleKeyTypes) {
			if (keyType.equalsIgnoreCase(kt)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isCertificateValid(X509Certificate certificate) {
		try {
			// Verifies just this single certificate, with the same date, revocation and CA
			// settings as isChainValid.
			new CertificateChainVerifier()
					.withCheckDate(checkDate)
					.withCalendars(generateCalendarsToCheck())
					.withCertificate(certificate)
					.withRevokedCertificateChecker(revokedCertificateChecker)
					.withNoCaCheck(true)
					.check();
			return true;
		} catch (CertificateException e) {
			return false;
		}
	}

	protected Calendar[] generateCalendarsToCheck() {
		// With the grace period, if the current time is T, the verifier gets T, T−60s and T+60s in
		// that order; without it, it gets only T.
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

}
