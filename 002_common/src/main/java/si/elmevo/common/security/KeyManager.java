/*
 * Picks client and server keys for TLS from a CertificateRepository. Each alias lookup walks the
 * aliases that have a private key and keeps those whose key class matches the requested type (RSA,
 * DSA or EC) and whose own certificate passes CertificateChainVerifier for the current time. When
 * issuers are given, it also keeps only those whose chain ends in a certificate issued by one of
 * them and verifies as a whole. Chains of a single certificate are extended by finding issuers in
 * the repository by common name, and one CertificateDataCache is shared by all checks.
 */
package si.elmevo.common.security;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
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

import si.elmevo.common.certificate.CertificateChainVerifier;
import si.elmevo.common.certificate.CertificateData;
import si.elmevo.common.certificate.CertificateDataCache;
import si.elmevo.common.certificate.CertificateRepository;
import si.elmevo.common.tls.RevokedCertificateChecker;
import si.elmevo.common.utils.StringUtil;

public class KeyManager extends X509ExtendedKeyManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(KeyManager.class);

	private static final String KEY_TYPE_EC = "EC";
	private static final String KEY_TYPE_RSA = "RSA";
	private static final String KEY_TYPE_DSA = "DSA";

	/**
	 * Both flags start true and are read on every validity check, so changes made through the
	 * setters take effect on the next lookup.
	 */
	private boolean checkDate = true;
	private boolean checkWithDateGracePeriod = true;
	/**
	 * Handed unchanged to every CertificateChainVerifier built here; it stays null unless set.
	 */
	private RevokedCertificateChecker revokedCertificateChecker;

	private CertificateRepository certificateRepository;

	private CertificateDataCache certificateDataCache = new CertificateDataCache();

	/**
	 * The repository must be set before any alias, chain or key lookup, because each of them
	 * dereferences it.
	 */
	public KeyManager() {
	}

	public KeyManager(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	public void setCheckDate(boolean checkDate) {
		this.checkDate = checkDate;
	}

	public void setCheckWithDateGracePeriod(boolean checkWithDateGracePeriod) {
		this.checkWithDateGracePeriod = checkWithDateGracePeriod;
	}

	public void setRevokedCertificateChecker(RevokedCertificateChecker revokedCertificateChecker) {
		this.revokedCertificateChecker = revokedCertificateChecker;
	}

	public void setCertificateRepository(CertificateRepository certificateRepository) {
		this.certificateRepository = certificateRepository;
	}

	// CLIENT
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return getAliases(keyType, issuers);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// Uses the array overload, where key types match ignoring case; the server methods pass a
		// single type that must match exactly.
		return chooseAlias(keyType, issuers);
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return chooseAlias(keyType, issuers);
	}

	// SERVER
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return getAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return chooseAlias(keyType, issuers);
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return chooseAlias(keyType, issuers);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Any failure while loading is logged and yields null instead of an exception.
		try {
			LOGGER.trace("Searching for chain for [{}]", alias);
			List<X509Certificate> chain = loadCertificateChain(alias);
			LOGGER.trace("Chain size: {}", chain.size());

			return chain.toArray(new X509Certificate[chain.size()]);
		} catch (Exception e) {
			LOGGER.error("Error loading certificate chain", e);
		}
		return null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		LOGGER.trace("Searching for private key for [{}]", alias);
		if (!certificateRepository.isPrivateKeyPresent(alias)) {
			return null;
		} else {
			return certificateRepository.getPrivateKey(alias);
		}
	}

	/**
	 * Collects every matching alias in repository order, unlike chooseAlias which stops at the
	 * first; an empty array means none matched, and null means an exception was logged.
	 */
	protected String[] getAliases(String keyType, Principal[] issuers) {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Searching for aliases with key type [{}] and issuers [{}]", keyType, issuers);
			}

			List<String> aliases = new LinkedList<String>();

			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				PrivateKey privateKey = certificateRepository.getPrivateKey(alias);

				// The key's class decides its type; a key of any other class is skipped, so only
				// RSA, DSA and EC aliases can be returned.
				if (privateKey instanceof RSAPrivateKey) {
					if (!KEY_TYPE_RSA.equals(keyType)) {
						continue;
					}
				} else if (privateKey instanceof DSAPrivateKey) {
					if (!KEY_TYPE_DSA.equals(keyType)) {
						continue;
					}
				} else if (privateKey instanceof ECPrivateKey) {
					if (!KEY_TYPE_EC.equals(keyType)) {
						continue;
					}
				} else {
					continue;
				}

				X509Certificate certificate = (X509Certificate) certificateRepository.getCertificate(alias);
				if (!isCertificateValid(certificate)) {
					continue;
				}

				// When no issuers are requested, a valid certificate is enough.
				if (issuers == null || issuers.length == 0) {
					aliases.add(alias);
				} else {
					// The last element is the top of the chain as loaded; its issuer common name
					// is compared with each requested principal, and the whole chain must also
					// verify. For example, a top certificate whose issuer is Root CA is kept for
					// the principal CN=Root CA,O=Org.
					List<X509Certificate> chain = loadCertificateChain(alias);
					for (Principal principal : issuers) {
						if (isUsedBy(chain.get(chain.size() - 1), principal) && isChainValid(chain)) {
							aliases.add(alias);
							break;
						}
					}
				}
			}

			return aliases.toArray(new String[aliases.size()]);
		} catch (Exception e) {
			LOGGER.error("Error getting aliases", e);
		}
		return null;
	}

	/**
	 * Applies the same filters as getAliases but returns the first alias that passes, comparing
	 * key types through isKeyType so they may match in any case; null means no match or a logged
	 * error.
	 */
	protected String chooseAlias(String[] keyTypes, Principal[] issuers) {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Searching for aliases with key types [{}] and issuers [{}]", keyTypes, issuers);
			}

			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				PrivateKey privateKey = certificateRepository.getPrivateKey(alias);

				if (privateKey instanceof RSAPrivateKey) {
					if (!isKeyType(KEY_TYPE_RSA, keyTypes)) {
						continue;
					}
				} else if (privateKey instanceof DSAPrivateKey) {
					if (!isKeyType(KEY_TYPE_DSA, keyTypes)) {
						continue;
					}
				} else if (privateKey instanceof ECPrivateKey) {
					if (!isKeyType(KEY_TYPE_EC, keyTypes)) {
						continue;
					}
				} else {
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
		}
		return null;
	}

	/**
	 * Single key type version used by the server methods; unlike the array version, the type must
	 * equal RSA, DSA or EC exactly.
	 */
	protected String chooseAlias(String keyType, Principal[] issuers) {
		try {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Choosing alias with key type [{}] and issuers [{}]", keyType, issuers);
			}

			for (String alias : certificateRepository.getAliasesWithPrivateKey()) {
				PrivateKey privateKey = certificateRepository.getPrivateKey(alias);

				if (privateKey instanceof RSAPrivateKey) {
					if (!KEY_TYPE_RSA.equals(keyType)) {
						continue;
					}
				} else if (privateKey instanceof DSAPrivateKey) {
					if (!KEY_TYPE_DSA.equals(keyType)) {
						continue;
					}
				} else if (privateKey instanceof ECPrivateKey) {
					if (!KEY_TYPE_EC.equals(keyType)) {
						continue;
					}
				} else {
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
		}
		return null;
	}

	protected List<X509Certificate> loadCertificateChain(String alias) throws Exception {
		List<X509Certificate> chain = new ArrayList<X509Certificate>();

		Certificate[] certChain = certificateRepository.getCertificateChain(alias);
		for (Certificate certificate : certChain) {
			chain.add((X509Certificate) certificate);
		}

		if (chain.size() == 1) {
			X509Certificate cert = chain.get(0);
			while (cert != null) {
				cert = getIssuer(cert);
				if (cert == null || chain.contains(cert)) {
					break;
				}
				chain.add(cert);
			}
		}

		return chain;
	}

	/**
	 * Compares the common name of the certificate's issuer with the CN of the principal; any
	 * error, such as an issuer without a common name, counts as no match.
	 */
	protected boolean isUsedBy(X509Certificate certificate, Principal principal) {
		try {
			CertificateData certificateData = getCertificateData(certificate);
			String isserNameString = certificateData.getIssuerData().getCommonName();
			String principalNameString = getPrincipalCommonName(principal);
			return isserNameString.equals(principalNameString);
		} catch (Exception e) {
			LOGGER.trace("Error checking issuer name", e);
			return false;
		}
	}

	/**
	 * Splits the name at commas and returns the text after the first part that starts with CN=, so
	 * CN=Root CA,O=Org gives Root CA. Parts are not trimmed, and null is returned when no part
	 * starts with CN=.
	 */
	protected String getPrincipalCommonName(Principal principal) {
		String value = principal.getName();

		if (StringUtil.isEmpty(value)) {
			return null;
		}

		for (String part : value.split(",")) {
			if (part.startsWith("CN=")) {
				return part.substring(3);
			}
		}

		return null;
	}

	/**
	 * Checks the whole chain with the date flag, calendars and revocation checker configured here,
	 * with CA signature checking turned off.
	 */
	protected boolean isChainValid(List<X509Certificate> chain) {
		List<Certificate> certificateList = new ArrayList<Certificate>(chain);

		return new CertificateChainVerifier().withCertificateDataCache(certificateDataCache).withCheckDate(checkDate).withCalendars(generateCalendarsToCheck())
				.withCertificates(certificateList).withRevokedCertificateChecker(revokedCertificateChecker).withCheckCaSignature(false).isValid();
	}

	/**
	 * Searches every alias, with or without a private key, for a certificate whose common name
	 * equals the given certificate's issuer common name and for which the verifier accepts the
	 * pair; the first such candidate wins, and null means none was found.
	 */
	protected X509Certificate getIssuer(Certificate certificate) throws Exception {
		CertificateData certificateData = getCertificateData(certificate);
		String issuerCommonName = certificateData.getIssuerData().getCommonName();

		for (String alias : certificateRepository.getAliases()) {
			Certificate candidate = certificateRepository.getCertificate(alias);
			CertificateData candidateData = getCertificateData(candidate);
			if (issuerCommonName.equals(candidateData.getCommonName())) {
				if (new CertificateChainVerifier().withCertificateDataCache(certificateDataCache).withCertificate(certificate, candidate).withCheckCaSignature(false)
						.isValid()) {
					return (X509Certificate) candidate;
				}
			}
		}

		return null;
	}

	protected CertificateData getCertificateData(Certificate certificate) {
		return certificateDataCache.getCertificateData(certificate);
	}

	protected org.bouncycastle.asn1.x509.Certificate getX509Certificate(Certificate certificate) {
		return certificateDataCache.getX509Certificate(certificate);
	}

	/**
	 * Case-insensitive membership test; a null array throws, which chooseAlias catches and turns
	 * into null.
	 */
	protected boolean isKeyType(String keyType, String[] possibleKeyTypes) {
		for (String kt : possibleKeyTypes) {
			if (keyType.equalsIgnoreCase(kt)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks only the given certificate, with the same date, calendar and revocation settings as
	 * isChainValid.
	 */
	protected boolean isCertificateValid(X509Certificate certificate) {
		return new CertificateChainVerifier().withCertificateDataCache(certificateDataCache).withCheckDate(checkDate).withCalendars(generateCalendarsToCheck())
				.withCertificate(certificate).withRevokedCertificateChecker(revokedCertificateChecker).withCheckCaSignature(false).isValid();
	}

	/**
	 * With the grace period the verifier gets the current time followed by the times 60 seconds
	 * before and after it, so a check at 12:00:00 passes 12:00:00, 11:59:00 and 12:01:00; without
	 * it, only the current time is used.
	 */
	protected Calendar[] generateCalendarsToCheck() {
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
