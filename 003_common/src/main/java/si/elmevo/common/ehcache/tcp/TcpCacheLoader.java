/*
 * Each fetch copies the client list, removes a randomly chosen client, sends it a
 * FetchObjectMessage naming this cache and the keys, and reads the values from the reply. Any
 * exception moves on to another client, and null is returned once the copy is empty. init calls
 * afterPropertiesSet on every client and dispose calls destroy on each, and status records only
 * those two calls.
 */
package si.elmevo.common.ehcache.tcp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.ehcache.common.AbstractCacheLoader;
import si.elmevo.common.ehcache.common.FetchObjectMessage;
import si.elmevo.common.network.tcp.TcpNetworkClient;

/**
 * Loads cache entries from remote peers over TCP, trying the peers in random
 * order until one answers.
 */
public class TcpCacheLoader extends AbstractCacheLoader {

	private static final Logger log = LoggerFactory
			.getLogger(TcpCacheLoader.class);

	private Random random = new Random();

	private Ehcache cache;

	private List<TcpNetworkClient> tcpNetworkClients;

	/**
	 * Set to ALIVE by init even when some clients failed, and to SHUTDOWN by dispose.
	 */
	private Status status = Status.STATUS_UNINITIALISED;

	public TcpCacheLoader(Ehcache cache,
			List<TcpNetworkClient> tcpNetworkClients) {
		this.cache = cache;
		this.tcpNetworkClients = tcpNetworkClients;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object fetchObject(Object key) {
		// Working on a copy lets failed clients be dropped for this call only. For example, with
		// three clients, nextInt(3) picks one, then nextInt(2) picks among the remaining two, so
		// each client is tried at most once.
		List<TcpNetworkClient> clients = new ArrayList<TcpNetworkClient>(
				tcpNetworkClients);
		while (!clients.isEmpty()) {
			// each try we query random peer
			TcpNetworkClient tcpNetworkClient = clients.remove(random
					.nextInt(clients.size()));
			try {
				// Holding the client's lock across send and receive keeps another thread's request
				// from slipping between them and taking this reply.
				synchronized (tcpNetworkClient) {
					Set<Object> keys = new HashSet<Object>();
					keys.add(key);
					tcpNetworkClient.sendMessage(new FetchObjectMessage(cache
							.getName(), keys));
					FetchObjectMessage fetchObjectMessage = (FetchObjectMessage) tcpNetworkClient
							.receiveMessage().getData();
					// A reply that lacks the key yields null without trying other clients. A reply
					// with a null values map throws inside the try, so the loop moves on to
					// another client.
					return fetchObjectMessage.getValues().get(key);
				}

			} catch (Exception e) {
				log.debug("Error fetching data", e);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Object, Object> fetchObjects(Set<Object> keys) {
		List<TcpNetworkClient> clients = new ArrayList<TcpNetworkClient>(
				tcpNetworkClients);
		while (!clients.isEmpty()) {
			// each try we query random peer
			TcpNetworkClient tcpNetworkClient = clients.remove(random
					.nextInt(clients.size()));
			try {

				synchronized (tcpNetworkClient) {
					tcpNetworkClient.sendMessage(new FetchObjectMessage(cache
							.getName(), keys));
					FetchObjectMessage fetchObjectMessage = (FetchObjectMessage) tcpNetworkClient
							.receiveMessage().getData();
					// The first answering client's map is returned as it is; keys that client left
					// out are not looked up on other clients.
					return fetchObjectMessage.getValues();
				}

			} catch (Exception e) {
				log.debug("Error fetching data", e);
			}
		}
		return null;
	}

	public void init() {
		// connect clients
		for (TcpNetworkClient tcpNetworkClient : tcpNetworkClients) {
			try {
				tcpNetworkClient.afterPropertiesSet();
			} catch (Exception e) {
				log.error("Error opening tcp connection", e);
			}
		}
		status = Status.STATUS_ALIVE;
	}

	public void dispose() throws CacheException {
		if (tcpNetworkClients != null) {
			for (TcpNetworkClient tcpNetworkClient : tcpNetworkClients) {
				try {
					tcpNetworkClient.destroy();
				} catch (Exception e) {
					log.debug("Error closing tcp connection", e);
				}
			}
		}
		status = Status.STATUS_SHUTDOWN;
	}

	public Status getStatus() {
		return status;
	}

	@Override
	public String getName() {
		return this.cache.getName() + " TCPCacheLoader";
	};
}
