package si.elmevo.common.ehcache.tcp;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.loader.CacheLoader;
import net.sf.ehcache.loader.CacheLoaderFactory;
import net.sf.ehcache.util.PropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.tcp.SslTcpNetworkClient;
import si.elmevo.common.network.tcp.TcpNetworkClient;

public class TcpCacheLoaderFactory extends CacheLoaderFactory {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCacheLoaderFactory.class);

	/**
	 * Create a <code>TcpCacheLoader</code> using the supplied properties. Note
	 * that the properties configured in ehcache.xml are passed in here.
	 * 
	 * @param cache
	 *            the cache this extension is associated with
	 * @param properties
	 *            implementation specific properties configured as delimiter
	 *            separated name value pairs in ehcache.xml
	 */
	@Override
	public CacheLoader createCacheLoader(Ehcache cache, Properties properties) {
		try {
			List<TcpNetworkClient> tcpNetworkClients = new LinkedList<TcpNetworkClient>();
			
			String[] providerUrls = PropertyUtil
					.extractAndLogProperty("providerURL", properties)
					.split("\\x7C");
			for (String providerUrl : providerUrls) {
				URI uri = new URI(providerUrl);
				String address = uri.getHost();
				// getPort returns -1 when the URL has no port, and that value is passed on to the
				// client.
				int port = uri.getPort();
				
				TcpNetworkClient tcpNetworkClient = null;
				if (providerUrl.toLowerCase().startsWith("ssl://")) {
					// Uses the JVM default SSLContext, so key and trust material come from the
					// default JSSE settings.
					tcpNetworkClient = new SslTcpNetworkClient();
					((SslTcpNetworkClient) tcpNetworkClient).setSslContext(SSLContext.getDefault());
				} else {
					tcpNetworkClient = new TcpNetworkClient();
				}
				tcpNetworkClient.setAddress(address);
				tcpNetworkClient.setPort(port);
				tcpNetworkClients.add(tcpNetworkClient);
			}
			
			return new TcpCacheLoader(cache, tcpNetworkClients);
		} catch (Exception e) {
			log.error("Error creating tcp cache loader", e);
			// Any failure, such as a malformed URI, is logged and gives null instead of an
			// exception.
			return null;
		}
	}
}
