/*
 * Ehcache listener factory that ignores the configured properties and gives each cache a new
 * TcpCacheReplicator.
 */
package si.elmevo.common.ehcache.tcp;

import java.util.Properties;

import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;

public class TcpCacheReplicatorFactory extends CacheEventListenerFactory {

	@Override
	public CacheEventListener createCacheEventListener(Properties properties) {
		return new TcpCacheReplicator();
	}

}
