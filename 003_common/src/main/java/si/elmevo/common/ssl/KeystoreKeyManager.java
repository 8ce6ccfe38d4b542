/*
 * Supplies JSSE with client and server key aliases, certificate chains and private keys from one
 * KeyStore, using one password for every key. All alias methods go through getAliases or
 * chooseAlias. These walk the keystore aliases and keep key entries holding an RSA or DSA private
 * key. When issuers are given, they also require that the top certificate of the alias's chain
 * names one of them as issuer and that every certificate in the chain is currently valid. Chains
 * are assembled by getCertificateChain, which repeatedly asks getIssuer for the next certificate
 * among the keystore entries. Errors are logged and produce null.
 */
package si.elmevo.common.ssl;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.x509cert.CertificateUtil;

import sun.security.x509.CertificateIssuerName;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class KeystoreKeyManager extends X509ExtendedKeyManager {

	private static final Logger log = LoggerFactory.getLogger(KeystoreKeyManager.class);
	
    private KeyStore keyStore;
    /**
     * Used to unlock every key entry. A key with a different password fails in getKey, and that
     * failure aborts the whole alias search it occurs in.
     */
    private char[] password;
    
    public KeystoreKeyManager(KeyStore keyStore, String password) {
    	this.keyStore = keyStore;
    	// A null password string throws NullPointerException here.
    	this.password = password.toCharArray();
    }
    
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return getAliases(keyType, issuers);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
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
		return chooseAlias(keyType, issuers);
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
		return chooseAlias(keyType, issuers);
	}

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
   		try {
       		List<X509Certificate> chain = new LinkedList<X509Certificate>();
       		
       		// The chain is built leaf first. If the keystore holds leaf, intermediate and root,
       		// the result is [leaf, intermediate, root]. An unknown alias gives a null certificate
       		// and an empty array.
       		X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);
       		
       		while (cert != null) {
       			chain.add(cert);
       			
       			// The walk ends when getIssuer returns null. That always happens at a self-signed
       			// certificate, because its issuer equals its own subject.
       			cert = getIssuer((X509CertImpl)cert);
       		}
       		
       		if (log.isTraceEnabled()) log.trace("Chain size: {}", chain.size());
       		
       		return chain.toArray(new X509Certificate[0]);
   		}
   		catch (Exception e) {
   			log.error("Error loading certificate chain", e);
   		}
    	
    	return null;
    }


	@Override
	public PrivateKey getPrivateKey(String alias) {
		try {
			// Entries that hold only a certificate return null without trying the password.
			if (!keyStore.isKeyEntry(alias)) return null;
			
	   		Key key = keyStore.getKey(alias, password);
	   		
	   		return (PrivateKey)key;
		}
   		catch (Exception e) {
   			log.error("Error loading key", e);
   		}
    	
    	return null;
	}
	
	/**
	 * keyType is not used. The method returns every qualifying alias in keystore enumeration
	 * order, and an empty array if none qualify.
	 */
	private String[] getAliases(String keyType, Principal[] issuers) {
		try {
			List<String> aliases = new LinkedList<String>();
			Enumeration<String> aliasEnumeration = keyStore.aliases();
			
			while (aliasEnumeration.hasMoreElements()) {
				String alias = aliasEnumeration.nextElement();
				if (!keyStore.isKeyEntry(alias)) continue;
				
				Key key = keyStore.getKey(alias, password);
					
				if ((key instanceof RSAPrivateKey) ||
					(key instanceof DSAPrivateKey)) {
					// With no issuer constraint, any RSA or DSA key entry qualifies.
					if ((issuers == null) || (issuers.length == 0)) {
						aliases.add(alias);
					}
					else {
						// chain[chain.length-1] is the topmost certificate found. An empty chain
						// throws here, and the outer catch makes the whole call return null.
						X509Certificate[] chain = getCertificateChain(alias);
				
						for (Principal principal : issuers) {
							if (isUsedBy(chain[chain.length-1], principal) && isChainValid(chain)) {
								aliases.add(alias);
								break;
							}
						}
					}
				}
			}
			
			return aliases.toArray(new String[0]);
		}
		catch (Exception e) {
			log.error("Error getting aliases", e);
		}
		
		return null;
	}
	
	/**
	 * Same filter as getAliases, but it returns the first qualifying alias in enumeration order,
	 * or null if none qualifies. keyType is not used.
	 */
	private String chooseAlias(String[] keyType, Principal[] issuers) {
		try {
			Enumeration<String> aliasEnumeration = keyStore.aliases();
			
			while (aliasEnumeration.hasMoreElements()) {
				String alias = aliasEnumeration.nextElement();
				
				if (!keyStore.isKeyEntry(alias)) continue;
				
				Key key = keyStore.getKey(alias, password);
				
				if ((key instanceof RSAPrivateKey) ||
					(key instanceof DSAPrivateKey)) {
					if ((issuers == null) || (issuers.length == 0)) {
						return alias;
					}
					else {
						X509Certificate[] chain = getCertificateChain(alias);
					
						for (Principal principal : issuers) {
							if (isUsedBy(chain[chain.length-1], principal) && isChainValid(chain)) {
								return alias;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			log.error("Error getting aliases", e);
		}
		
		return null;
	}
	
	/**
	 * Identical to the array overload, for callers that pass a single key type. keyType is not
	 * used here either.
	 */
	private String chooseAlias(String keyType, Principal[] issuers) {
		try {
			Enumeration<String> aliasEnumeration = keyStore.aliases();
			
			while (aliasEnumeration.hasMoreElements()) {
				String alias = aliasEnumeration.nextElement();
				
				if (!keyStore.isKeyEntry(alias)) continue;
				
				Key key = keyStore.getKey(alias, password);
				
				if ((key instanceof RSAPrivateKey) ||
					(key instanceof DSAPrivateKey)) {
					if ((issuers == null) || (issuers.length == 0)) {
						return alias;
					}
					else {
						X509Certificate[] chain = getCertificateChain(alias);
					
						for (Principal principal : issuers) {
							if (isUsedBy(chain[chain.length-1], principal) && isChainValid(chain)) {
								return alias;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			log.error("Error getting aliases", e);
		}
		
		return null;
	}
	
	/**
	 * Exact string comparison of the certificate's issuer in RFC 2253 form with
	 * principal.getName(). A name with different spacing or attribute case will not match.
	 */
	private boolean isUsedBy(X509Certificate certificate, Principal principal) {
		try {
			X509CertImpl certImpl = (X509CertImpl)certificate;
			
			X509CertInfo certInfo = (X509CertInfo)certImpl.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
		    X500Name issuer = (X500Name)certInfo.get(X509CertInfo.ISSUER);

		    return issuer.getRFC2253Name().equals(principal.getName());
		}
		catch (Exception e) {
			log.trace("Error checking issuer name", e);
		}
		
		return false;
	}
	
	/**
	 * checkValidity compares against the current time. Any expired or not-yet-valid certificate
	 * makes the whole chain invalid.
	 */
	private boolean isChainValid(X509Certificate[] chain) {
		try {
			for (X509Certificate certificate : chain) { 
				certificate.checkValidity();
			}
		}
		catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the subject and issuer, whether stored directly as X500Name or wrapped. A candidate is
	 * accepted when its subject differs from this certificate's subject and equals its issuer. For
	 * a self-signed root, subject equals issuer, so no candidate can pass and null ends the chain.
	 * The first match in enumeration order wins.
	 */
	private X509Certificate getIssuer(X509CertImpl certificate) throws Exception {
		X509CertInfo certInfo = (X509CertInfo)certificate.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
		
		X500Name certificateName;
		
		if (certInfo.get(X509CertInfo.SUBJECT) instanceof X500Name) {
			certificateName = (X500Name)certInfo.get(X509CertInfo.SUBJECT);
		}
		else {
			CertificateSubjectName certificateSubjectName = (CertificateSubjectName)certInfo.get(X509CertInfo.SUBJECT);
			
			certificateName = (X500Name)certificateSubjectName.get(CertificateSubjectName.DN_NAME);
		}
		
		X500Name issuerName;
		
		if (certInfo.get(X509CertInfo.ISSUER) instanceof X500Name) {
			issuerName = (X500Name)certInfo.get(X509CertInfo.ISSUER);
		}
		else {
			CertificateIssuerName issuer = (CertificateIssuerName)certInfo.get(X509CertInfo.ISSUER);
			
			issuerName = (X500Name)issuer.get(CertificateIssuerName.DN_NAME);
		}
		
		Enumeration<String> aliasEnumeration = keyStore.aliases();

		while (aliasEnumeration.hasMoreElements()) {
			String alias = aliasEnumeration.nextElement();
			
			// Aliases without a certificate, or whose certificate is not an X509CertImpl, are
			// skipped.
			if (!(keyStore.getCertificate(alias) instanceof X509CertImpl)) continue;
			
			X509CertImpl candidate = (X509CertImpl)keyStore.getCertificate(alias);
			
			X509CertInfo candidateCertInfo = (X509CertInfo)candidate.get(X509CertImpl.NAME + "." + X509CertImpl.INFO);
				
			X500Name candidateName;
			
			if (candidateCertInfo.get(X509CertInfo.SUBJECT) instanceof X500Name) {
				candidateName = (X500Name)candidateCertInfo.get(X509CertInfo.SUBJECT);
			}
			else {
				CertificateSubjectName candidateSubjectName = (CertificateSubjectName)candidateCertInfo.get(X509CertInfo.SUBJECT);
				
				candidateName = (X500Name)candidateSubjectName.get(CertificateSubjectName.DN_NAME);
			}
			
			if (!CertificateUtil.isNameEqual(certificateName, candidateName) &&
					CertificateUtil.isNameEqual(issuerName, candidateName)) {
				return candidate;
			}
		}
		
		return null;
	}
	
}
