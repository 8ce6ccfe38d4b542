package si.elmevo.common.ehcache.tcp;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CacheManagerPeerProvider;
import net.sf.ehcache.distribution.CacheManagerPeerProviderFactory;
import net.sf.ehcache.util.PropertyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.tcp.SslTcpNetworkClient;
import si.elmevo.common.network.tcp.SslTcpNetworkServer;
import si.elmevo.common.network.tcp.TcpNetworkClient;
import si.elmevo.common.network.tcp.TcpNetworkServer;

public class TcpCacheManagerPeerProviderFactory extends
		CacheManagerPeerProviderFactory {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCacheManagerPeerProviderFactory.class);

	public static final String LISTEN_URL = "LISTEN_URL";

	@Override
	public CacheManagerPeerProvider createCachePeerProvider(
			CacheManager cacheManager, Properties properties) {
		try {
			String serverUrl = PropertyUtil.extractAndLogProperty(LISTEN_URL,
					properties);
			
			URI serverUri = new URI(serverUrl);
			// Only the port of the listen URL is used; its host is ignored, and a URL without a
			// port gives -1.
			int serverPort = serverUri.getPort();
			
			TcpNetworkServer tcpNetworkServer = null;
			if (serverUrl.toLowerCase().startsWith("ssl://")) {
				tcpNetworkServer = new SslTcpNetworkServer();
				((SslTcpNetworkServer) tcpNetworkServer).setSslContext(SSLContext.getDefault());
			} else {
				tcpNetworkServer = new TcpNetworkServer();
			}
			// Incoming connections are handed to a handler bound to this cache manager.
			TcpConnectionEstablishedHandler tcpConnectionEstablishedHandler = new TcpConnectionEstablishedHandler(
					cacheManager);
			
			tcpNetworkServer.setPort(serverPort);
			tcpNetworkServer
					.setConnectionEstablishedHandler(tcpConnectionEstablishedHandler);

			List<TcpNetworkClient> tcpNetworkClients = new LinkedList<TcpNetworkClient>();
			
			String[] providerUrls = PropertyUtil
			.extractAndLogProperty("providerURL", properties)
			.split("\\x7C");
			for (String providerUrl : providerUrls) {
				URI uri = new URI(providerUrl);
				String address = uri.getHost();
				int port = uri.getPort();
				
				TcpNetworkClient tcpNetworkClient = null;
				if (providerUrl.toLowerCase().startsWith("ssl://")) {
					tcpNetworkClient = new SslTcpNetworkClient();
					((SslTcpNetworkClient) tcpNetworkClient).setSslContext(SSLContext.getDefault());
				} else {
					tcpNetworkClient = new TcpNetworkClient();
				}
				tcpNetworkClient.setAddress(address);
				tcpNetworkClient.setPort(port);
				tcpNetworkClients.add(tcpNetworkClient);
			}

			return new TcpCacheManagerPeerProvider(cacheManager,
					tcpNetworkServer, tcpNetworkClients);

		} catch (Exception e) {
			log.error("Error creating tcp cache manager peer provider", e);
			return null;
		}
	}
}
