/*
 * Accepts a TLS hostname by comparing it with the common name of the peer's first certificate.
 * allowAll makes every call return true. Otherwise allowWildmarks chooses between a wildcard
 * match, where RegexUtil builds a regex from the common name and both sides are lowercased, and an
 * exact case-insensitive comparison. Subject alternative names are not consulted. Any exception,
 * such as a subject that is not an X500Name, is logged and yields false.
 */
package si.elmevo.common.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.RegexUtil;

import sun.security.x509.X500Name;

public class CertificateHostnameVerifier implements HostnameVerifier {

	private static final Logger log = LoggerFactory.getLogger(CertificateHostnameVerifier.class);
	
	/**
	 * Off by default, so the certificate is checked.
	 */
	private boolean allowAll = false;
	/**
	 * On by default, so common names may contain wildcards.
	 */
	private boolean allowWildmarks = true;
	
	public CertificateHostnameVerifier() {
	}
	
	public CertificateHostnameVerifier(boolean allowAll) {
		this.allowAll = allowAll;
	}
	
	public CertificateHostnameVerifier(boolean allowAll, boolean allowWildmarks) {
		this.allowAll = allowAll;
		this.allowWildmarks = allowWildmarks;
	}
	
	@Override
	public boolean verify(String hostname, SSLSession sslSession) {
		if (allowAll) return true;
		
		// Match the hostname against the common name of the peer certificate.
		try {
			// Index 0 is the peer's own certificate; later entries are its issuers.
			X509Certificate certificate = (X509Certificate)sslSession.getPeerCertificates()[0];
			X500Name name = (X500Name)certificate.getSubjectDN();
		
			String commonName = name.getCommonName();
			
			if (allowWildmarks) {
				String regex = RegexUtil.createWildcardRegex(commonName);
				
				return hostname.toLowerCase().matches(regex.toLowerCase());
			}
			else {
				return hostname.equalsIgnoreCase(commonName);
			}
		}
		catch (Exception e) {
			log.error("Error verifing hostname", e);
		}
		
		return false;
	}

}
