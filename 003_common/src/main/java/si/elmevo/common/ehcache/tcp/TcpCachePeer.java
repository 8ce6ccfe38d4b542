/*
 * CachePeer for one remote node, reached through a single TcpNetworkClient. Only send and getName
 * do work; every other CachePeer method throws RemoteException. The constructor also creates a
 * TcpMessageHandler over the same manager and client. close shuts down only that handler, and the
 * peer provider destroys the client separately.
 */
package si.elmevo.common.ehcache.tcp;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.distribution.CachePeer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.tcp.TcpNetworkClient;

public class TcpCachePeer implements CachePeer {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCachePeer.class);

	private CacheManager cacheManager;
	private TcpNetworkClient tcpNetworkClient;
	private TcpMessageHandler tcpMessageHandler;

	public TcpCachePeer(CacheManager cacheManager,
			TcpNetworkClient tcpNetworkClient) {
		this.cacheManager = cacheManager;
		this.tcpNetworkClient = tcpNetworkClient;
		this.tcpMessageHandler = new TcpMessageHandler(this.cacheManager,
				this.tcpNetworkClient);
	}

	public void close() {
		tcpMessageHandler.close();
	}

	/**
	 * Not implemented for TCP.
	 */
	public void put(Element element) throws IllegalArgumentException,
			IllegalStateException, RemoteException {
		// Individual puts are not replicated through this method; changes travel as
		// CacheEventMessage objects through send.
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public boolean remove(Serializable key) throws IllegalStateException,
			RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public void removeAll() throws RemoteException, IllegalStateException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Send a list of <code>CacheEventMessage</code> messages to the <code>CachePeer</code>.
	 */
	public void send(List eventMessages) throws RemoteException {
		try {
			// Messages go out one by one in list order. The try wraps the whole loop, so the first
			// failure skips the remaining messages.
			for (Object eventMessage : eventMessages) {
				tcpNetworkClient.sendMessage(eventMessage);
			}
		} catch (Exception e) {
			// The failure is logged and not rethrown, so callers such as TcpCacheReplicator never
			// see a RemoteException from this method.
			log.error("Error sending event messages", e);
		}
	}

	public String getName() throws RemoteException {
		// The name comes from the cache manager, so every peer of one manager has the same name.
		return this.cacheManager.getName() + " TCPCachePeer";
	}

	/**
	 * Not implemented for TCP.
	 */
	public String getGuid() throws RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public String getUrl() throws RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public String getUrlBase() throws RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public List getKeys() throws RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public Element getQuiet(Serializable key) throws RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}

	/**
	 * Not implemented for TCP.
	 */
	public List getElements(List keys) throws RemoteException {
		throw new RemoteException("Not implemented for TCP");
	}
}
