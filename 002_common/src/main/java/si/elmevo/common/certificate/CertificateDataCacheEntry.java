package si.elmevo.common.certificate;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Holds the converted forms of one cached certificate plus the time used for eviction order.
 */
public class CertificateDataCacheEntry
{

	private Certificate x509Certificate;
	private CertificateData certificateData;

	/**
	 * Wall-clock milliseconds. The value moves if the system clock is changed.
	 */
	private long lastUsedAt;

	/**
	 * Constructs new certificate data cache entry
	 * @param x509Certificate certificate
	 * @param certificateData certificate data
	 */
	public CertificateDataCacheEntry(Certificate x509Certificate, CertificateData certificateData)
	{

		this.x509Certificate = x509Certificate;
		this.certificateData = certificateData;
		this.lastUsedAt = System.currentTimeMillis();
	}

	/**
	 * Returns certificate
	 * @return certificate
	 */
	public Certificate getX509Certificate()
	{

		return x509Certificate;
	}

	/**
	 * Returns certificate data
	 * @return certificate data
	 */
	public CertificateData getCertificateData()
	{

		return certificateData;
	}

	/**
	 * Updates date when entry was last used
	 */
	public void updateLastUsed()
	{

		this.lastUsedAt = System.currentTimeMillis();
	}

	/**
	 * Returns date when entry was last used in milliseconds
	 * @return date when entry was last used in milliseconds
	 */
	public long getLastUsedAt()
	{

		return lastUsedAt;
	}

}
