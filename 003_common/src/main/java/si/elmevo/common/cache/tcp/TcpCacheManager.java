/*
 * Keeps named TcpCache instances and links this node to its peers over plain or SSL TCP so cache
 * changes spread between nodes. afterPropertiesSet must run after the setters: it starts a server
 * on the given port, tracks each accepted connection until it disconnects, and opens one client
 * per configured URI, each with its own CacheMessageHandler for incoming changes. TcpCache calls
 * sentMessageToAllNodes to push local changes to every tracked connection and client, and destroy
 * stops the server and clients and empties both lists.
 */
package si.elmevo.common.cache.tcp;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.cache.AbstractCacheManager;
import si.elmevo.common.cache.CacheSettings;
import si.elmevo.common.network.tcp.ConnectionEstablishedHandler;
import si.elmevo.common.network.tcp.DisconnectListener;
import si.elmevo.common.network.tcp.SslTcpNetworkClient;
import si.elmevo.common.network.tcp.SslTcpNetworkServer;
import si.elmevo.common.network.tcp.TcpNetworkClient;
import si.elmevo.common.network.tcp.TcpNetworkConnection;
import si.elmevo.common.network.tcp.TcpNetworkServer;
import si.elmevo.common.ssl.SslContextGenerator;

public class TcpCacheManager extends AbstractCacheManager implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(TcpCacheManager.class);

	private Integer port;
	private SSLContext sslContext;
	private SslContextGenerator sslContextGenerator;
	private List<String> clients;

	/**
	 * Caches by name, created on first request by getCache and guarded by the map's own monitor.
	 */
	private Map<String, TcpCache> cacheStore = new LinkedHashMap<String, TcpCache>();

	private TcpNetworkServer tcpNetworkServer;
	/**
	 * Each list is locked on itself wherever it is read or changed, and senders work on array
	 * snapshots taken under that lock.
	 */
	private List<TcpNetworkConnection> networkConnections = new LinkedList<TcpNetworkConnection>();
	private List<TcpNetworkClient> networkClients = new LinkedList<TcpNetworkClient>();

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public SSLContext getSslContext() {
		return sslContext;
	}

	public void setSslContext(SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	public SslContextGenerator getSslContextGenerator() {
		return sslContextGenerator;
	}

	public void setSslContextGenerator(SslContextGenerator sslContextGenerator) {
		this.sslContextGenerator = sslContextGenerator;
	}

	public List<String> getClients() {
		return clients;
	}

	public void setClients(List<String> clients) {
		this.clients = clients;
	}

	public void setClientsAsString(String clientText) {
		clients = Arrays.asList(clientText.split("[,;]"));
	}

	public void afterPropertiesSet() throws Exception {
		if (port == null) {
			throw new IllegalArgumentException("Property 'port' is required");
		}
		final TcpCacheManager tcpCacheManager = this;

		// SSL is used when a context or a generator is set, and an explicitly set context takes
		// precedence over generating one.
		if (sslContext == null && sslContextGenerator == null) {
			tcpNetworkServer = new TcpNetworkServer();
		} else {
			if (sslContext == null) {
				sslContext = sslContextGenerator.generateSSLContext();
			}
			tcpNetworkServer = new SslTcpNetworkServer();
			((SslTcpNetworkServer) tcpNetworkServer).setSslContext(sslContext);
		}
		tcpNetworkServer.setPort(port);
		tcpNetworkServer.setConnectionEstablishedHandler(new ConnectionEstablishedHandler() {
			public void connectionAccepted(final TcpNetworkConnection networkConnection) {
				synchronized (networkConnections) {
					networkConnections.add(networkConnection);
				}

				// Drops the connection from the list once it disconnects, so later broadcasts no
				// longer target it.
				networkConnection.setDisconnectListener(new DisconnectListener() {
					@Override
					public void disconnected(TcpNetworkConnection tcpNetworkConnection) {
						synchronized (networkConnections) {
							networkConnections.remove(networkConnection);
						}
					}
				});

				// Constructing the handler starts its reader thread; the reference is not kept.
				@SuppressWarnings("unused")
				CacheMessageHandler cacheMessageHandler = new CacheMessageHandler(tcpCacheManager, networkConnection);
			}
		});
		tcpNetworkServer.afterPropertiesSet();

		if (clients != null && !clients.isEmpty()) {
			for (String client : clients) {
				URI uri = new URI(client);
				TcpNetworkClient tcpNetwokClient;
				if (client.startsWith("tcp://")) {
					tcpNetwokClient = new TcpNetworkClient();
				} else if (client.startsWith("ssl://")) {
					tcpNetwokClient = new SslTcpNetworkClient();
					((SslTcpNetworkClient) tcpNetwokClient).setSslContext(sslContext);
				} else {
					// Other schemes are skipped without a log entry.
					continue;
				}
				tcpNetwokClient.setAddress(uri.getHost());
				tcpNetwokClient.setPort(uri.getPort());
				tcpNetwokClient.afterPropertiesSet();
				synchronized (networkClients) {
					networkClients.add(tcpNetwokClient);
				}

				@SuppressWarnings("unused")
				CacheMessageHandler cacheMessageHandler = new CacheMessageHandler(tcpCacheManager, tcpNetwokClient);
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		try {
			// Each shutdown step swallows its own failure so the remaining steps still run.
			tcpNetworkServer.destroy();
		} catch (Throwable e) {}

		for (TcpNetworkClient networkClient : getTcpNetworkClientList()) {
			try {
				networkClient.destroy();
			} catch (Throwable e) {}
		}

		synchronized (networkConnections) {
			networkConnections.clear();
		}

		synchronized (networkClients) {
			networkClients.clear();
		}
	}

	@Override
	public TcpCache getCache(String name) {
		TcpCache cache;
		// The whole check-and-create runs under the lock, so two threads asking for the same name
		// get one instance.
		synchronized (cacheStore) {
			cache = cacheStore.get(name);
			if (cache == null) {
				CacheSettings cacheSettings = getCacheSettings().get(name);
				if (cacheSettings == null) {
					cacheSettings = getDefaultCacheSettings();
				}
				cache = new TcpCache(name, cacheSettings, this);
				cacheStore.put(name, cache);
			}
		}
		return cache;
	}

	public Collection<String> getCacheNames() {
		LinkedList<String> keys;
		synchronized (cacheStore) {
			// Copied under the lock so callers can iterate without holding it.
			keys = new LinkedList<String>(cacheStore.keySet());
		}
		return keys;
	}

	/**
	 * Package-private for TcpCache; a failing peer is logged at trace level and the remaining
	 * peers still get the message.
	 */
	void sentMessageToAllNodes(Object message) {
		for (TcpNetworkConnection networkConnection : getTcpNetworkConnectionList()) {
			try {
				networkConnection.sendMessage(message);
			} catch (Throwable e) {
				log.trace("Error sending message to tcp network connection", e);
			}
		}

		for (TcpNetworkClient networkClient : getTcpNetworkClientList()) {
			try {
				networkClient.sendMessage(message);
			} catch (Throwable e) {
				log.trace("Error sending message to tcp network client", e);
			}
		}
	}

	/**
	 * Copying under the lock lets sends run without holding it, so a disconnect during a send
	 * cannot disturb the loop.
	 */
	private TcpNetworkConnection[] getTcpNetworkConnectionList() {
		TcpNetworkConnection[] connections;
		synchronized (networkConnections) {
			connections = networkConnections.toArray(new TcpNetworkConnection[networkConnections.size()]);
		}
		return connections;
	}

	private TcpNetworkClient[] getTcpNetworkClientList() {
		TcpNetworkClient[] clients;
		synchronized (networkClients) {
			clients = networkClients.toArray(new TcpNetworkClient[networkClients.size()]);
		}
		return clients;
	}
}
