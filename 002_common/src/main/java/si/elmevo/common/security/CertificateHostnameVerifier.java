/*
 * Decides whether a TLS peer matches the expected hostname by reading the first peer certificate
 * through a CertificateDataCache. The certificate's hostnames are tried first, and if that list is
 * non-empty it alone decides. The common name is used only when the list is empty or reading it
 * throws. With allowWildmarks each name becomes a pattern from RegexUtil matched against the
 * lowercased hostname; without it, a name must equal the hostname ignoring case.
 */
package si.elmevo.common.security;

import java.security.cert.Certificate;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.certificate.CertificateData;
import si.elmevo.common.certificate.CertificateDataCache;
import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.RegexUtil;

public class CertificateHostnameVerifier implements HostnameVerifier {

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateHostnameVerifier.class);

	/**
	 * Defaults to true, so the no-argument and cache-only constructors accept wildcard names.
	 */
	private boolean allowWildmarks = true;

	private CertificateDataCache certificateDataCache = new CertificateDataCache();

	public CertificateHostnameVerifier() {
		certificateDataCache = new CertificateDataCache();
	}

	public CertificateHostnameVerifier(CertificateDataCache certificateDataCache) {
		this.certificateDataCache = certificateDataCache;
	}

	public CertificateHostnameVerifier(boolean allowWildmarks) {
		this.certificateDataCache = new CertificateDataCache();
		this.allowWildmarks = allowWildmarks;
	}

	public CertificateHostnameVerifier(CertificateDataCache certificateDataCache, boolean allowWildmarks) {
		this.certificateDataCache = certificateDataCache;
		this.allowWildmarks = allowWildmarks;
	}

	@Override
	public boolean verify(String hostname, SSLSession sslSession) {
		try {
			// Index 0 is the peer's own certificate; any failure here or further down is logged
			// and treated as a mismatch.
			Certificate certificate = sslSession.getPeerCertificates()[0];
			CertificateData certificateData = certificateDataCache.getCertificateData(certificate);

			try {
				Collection<String> alternativeNames = certificateData.getHostnames();
				if (CollectionUtil.isNotEmpty(alternativeNames)) {
					for (String alternativeName : alternativeNames) {

						if (allowWildmarks) {
							String regex = RegexUtil.createWildcardRegex(alternativeName);
							if (hostname.toLowerCase().matches(regex.toLowerCase())) {
								return true;
							}
						} else {
							if (hostname.equalsIgnoreCase(alternativeName)) {
								return true;
							}
						}
					}
					// alternative names take precedence: the common name is not tried
					return false;
				}
			} catch (Exception e) {
				// NO OP
			}

			// Reached when there are no hostnames or reading them threw, since that exception is
			// swallowed above.
			String commonName = certificateData.getCommonName();
			if (allowWildmarks) {
				String regex = RegexUtil.createWildcardRegex(commonName);
				return hostname.toLowerCase().matches(regex.toLowerCase());
			} else {
				return hostname.equalsIgnoreCase(commonName);
			}
		} catch (Exception e) {
			LOGGER.error("Error verifying hostname", e);
			return false;
		}
	}
}
