package si.elmevo.common.certificate;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.RegexUtil;

public class CertificateHostnameVerifier implements HostnameVerifier
{

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateHostnameVerifier.class);

	/**
	 * When true, alternative names and the common name are turned into regexes. When false, an
	 * exact case-insensitive comparison is used.
	 */
	private boolean allowWildmarks = true;

	/**
	 * Constructs new certificate hostname verifier
	 * <br/>
	 * Wildmarks are enabled
	 */
	public CertificateHostnameVerifier()
	{

	}

	/**
	 * Constructs new certificate hostname verifier
	 * @param allowWildmarks allow wildmarks in match check
	 */
	public CertificateHostnameVerifier(boolean allowWildmarks)
	{

		this.allowWildmarks = allowWildmarks;
	}

	@Override
	public boolean verify(String hostname, Certificate certificate)
	{

		try
		{
			// Alternative names are tried first. If reading them throws, the code falls through to
			// the common name.
			try
			{
				List<String> alternativeNames = CertificateUtil.getAlternativeNames(certificate);
				for (String alternativeName : alternativeNames)
				{
					if (allowWildmarks)
					{
						String regex = RegexUtil.createWildcardRegex(alternativeName);
						// Both sides are lower-cased so wildcard matching ignores case.
						if (hostname.toLowerCase().matches(regex.toLowerCase()))
						{
							return true;
						}
					}
					else
					{
						if (hostname.equalsIgnoreCase(alternativeName))
						{
							return true;
						}
					}
				}
				if (!alternativeNames.isEmpty())
				{
					return false;
				}
			}
			catch (Exception e)
			{
				// alternative names can't be read, so fall back to the common name
			}

			// Reached only when the certificate has no alternative names or reading them failed.
			String commonName = CertificateUtil.getCommonName(certificate);
			if (allowWildmarks)
			{
				String regex = RegexUtil.createWildcardRegex(commonName);
				if (hostname.toLowerCase().matches(regex.toLowerCase()))
				{
					return true;
				}
			}
			else
			{
				if (hostname.equalsIgnoreCase(commonName))
				{
					return true;
				}
			}

			return false;
		}
		catch (Exception e)
		{
			// Any failure, such as a null hostname or an unreadable common name, counts as no
			// match.
			LOGGER.error("Error verifying hostname", e);

			return false;
		}
	}

}
