package si.elmevo.common.certificate;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.tls.crypto.TlsCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map from certificate object to its converted data, shared by all overloads and guarded by the
 * instance lock. Keys are whatever certificate type the caller passed, so the same certificate in
 * two types gives two entries.
 */
public class CertificateDataCache
{

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateDataCache.class);

	/**
	 * Max entry count. It is checked only after a lookup, so the map can briefly hold size + 1
	 * entries.
	 */
	private int size;
	/**
	 * Keys rely on the certificate types' own equals and hashCode.
	 */
	private Map<Object, CertificateDataCacheEntry> cache = new HashMap<>();

	/**
	 * Constructs new certificate data cache with default size of 4096 records
	 */
	public CertificateDataCache()
	{

		this(4096);
	}

	/**
	 * Constructs new certificate data cache
	 * @param size max number of records in cache
	 */
	public CertificateDataCache(int size)
	{

		this.size = size;
	}

	/**
	 * Returns cache size
	 * @return cache size
	 */
	public int getSize()
	{

		return size;
	}

	/**
	 * Gets certificate data for certificate. If certificate data isn't yet converted
	 * it is added to cache, another time when certificate data will be required data
	 * is retrieved from cache.
	 * @param certificate certificate
	 * @return certificate data or null if certificate can't be converted
	 */
	public synchronized CertificateData getCertificateData(Certificate certificate)
	{

		// A certificate that fails to convert is never cached, so every call for it retries and
		// logs again.
		CertificateDataCacheEntry cacheEntry = cache.get(certificate);
		if (cacheEntry == null)
		{
			try
			{
				org.bouncycastle.asn1.x509.Certificate x509Certificate = CertificateUtil.convertToX509Certificate(certificate);
				CertificateData certificateData = CertificateUtil.getCertificateData(x509Certificate);
				cacheEntry = new CertificateDataCacheEntry(x509Certificate, certificateData);
				cache.put(certificate, cacheEntry);
			}
			catch (Exception e)
			{
				LOGGER.error("Error converting certificate", e);
			}
		}
		if (cacheEntry == null)
		{
			return null;
		}

		// Evicts after the lookup. The entry is already held locally, so it is returned even if it
		// was just evicted (e.g. size 0).
		clearExpired();

		return cacheEntry.getCertificateData();
	}

	/**
	 * Gets certificate data for certificate. If certificate data isn't yet converted
	 * it is added to cache, another time when certificate data will be required data
	 * is retrieved from cache.
	 * @param certificate certificate
	 * @return certificate data or null if certificate can't be converted
	 */
	public synchronized CertificateData getCertificateData(org.bouncycastle.asn1.x509.Certificate certificate)
	{

		CertificateDataCacheEntry cacheEntry = cache.get(certificate);
		if (cacheEntry == null)
		{
			try
			{
				CertificateData certificateData = CertificateUtil.getCertificateData(certificate);
				cacheEntry = new CertificateDataCacheEntry(certificate, certificateData);
				cache.put(certificate, cacheEntry);
			}
			catch (Exception e)
			{
				LOGGER.error("Error converting certificate", e);
			}
		}
		if (cacheEntry == null)
		{
			return null;
		}

		clearExpired();

		return cacheEntry.getCertificateData();
	}

	/**
	 * Gets certificate data for certificate. If certificate data isn't yet converted
	 * it is added to cache, another time when certificate data will be required data
	 * is retrieved from cache.
	 * @param certificate certificate
	 * @return certificate data or null if certificate can't be converted
	 */
	public synchronized CertificateData getCertificateData(TlsCertificate certificate)
	{

		CertificateDataCacheEntry cacheEntry = cache.get(certificate);
		if (cacheEntry == null)
		{
			try
			{
				org.bouncycastle.asn1.x509.Certificate x509Certificate = CertificateUtil.convertToX509Certificate(certificate);
				CertificateData certificateData = CertificateUtil.getCertificateData(certificate);
				cacheEntry = new CertificateDataCacheEntry(x509Certificate, certificateData);
				cache.put(certificate, cacheEntry);
			}
			catch (Exception e)
			{
				LOGGER.error("Error converting certificate", e);
			}
		}
		if (cacheEntry == null)
		{
			return null;
		}

		clearExpired();

		return cacheEntry.getCertificateData();
	}

	/**
	 * Gets x509 certificate for certificate. If certificate data isn't yet converted
	 * it is added to cache, another time when certificate data will be required data
	 * is retrieved from cache.
	 * @param certificate certificate
	 * @return x509 certificate or null if certificate can't be converted
	 */
	public synchronized org.bouncycastle.asn1.x509.Certificate getX509Certificate(Certificate certificate)
	{

		CertificateDataCacheEntry cacheEntry = cache.get(certificate);
		if (cacheEntry == null)
		{
			try
			{
				org.bouncycastle.asn1.x509.Certificate x509Certificate = CertificateUtil.convertToX509Certificate(certificate);
				CertificateData certificateData = CertificateUtil.getCertificateData(x509Certificate);
				cacheEntry = new CertificateDataCacheEntry(x509Certificate, certificateData);
				cache.put(certificate, cacheEntry);
			}
			catch (Exception e)
			{
				LOGGER.error("Error converting certificate", e);
			}
		}
		if (cacheEntry == null)
		{
			return null;
		}

		clearExpired();

		return cacheEntry.getX509Certificate();
	}

	/**
	 * Gets x509 certificate for certificate. If certificate data isn't yet converted
	 * it is added to cache, another time when certificate data will be required data
	 * is retrieved from cache.
	 * @param certificate certificate
	 * @return x509 certificate or null if certificate can't be converted
	 */
	public synchronized org.bouncycastle.asn1.x509.Certificate getX509Certificate(TlsCertificate certificate)
	{

		CertificateDataCacheEntry cacheEntry = cache.get(certificate);
		if (cacheEntry == null)
		{
			try
			{
				org.bouncycastle.asn1.x509.Certificate x509Certificate = CertificateUtil.convertToX509Certificate(certificate);
				CertificateData certificateData = CertificateUtil.getCertificateData(x509Certificate);
				cacheEntry = new CertificateDataCacheEntry(x509Certificate, certificateData);
				cache.put(certificate, cacheEntry);
			}
			catch (Exception e)
			{
				LOGGER.error("Error converting certificate", e);
			}
		}
		if (cacheEntry == null)
		{
			return null;
		}

		clearExpired();

		return cacheEntry.getX509Certificate();
	}

	/**
	 * Evicts least recently used entries, one per full scan, until the map is within size.
	 * Eviction is by lastUsedAt, which is set when the entry is created. With 4097 entries and
	 * size 4096, one scan removes the entry with the smallest timestamp.
	 */
	private void clearExpired()
	{

		while (cache.size() > size)
		{
			Object oldestEntry = null;
			CertificateDataCacheEntry olderCacheEntry = null;
			for (Map.Entry<Object, CertificateDataCacheEntry> entry : cache.entrySet())
			{
				// Strict less-than: on equal timestamps the first entry met in HashMap order is
				// removed.
				if (olderCacheEntry == null || entry.getValue().getLastUsedAt() < olderCacheEntry.getLastUsedAt())
				{
					oldestEntry = entry.getKey();
					olderCacheEntry = entry.getValue();
				}
			}
			// Only null when the map is empty, which cannot happen while size() > size >= 0.
			if (oldestEntry != null)
			{
				cache.remove(oldestEntry);
			}
		}
	}

}
