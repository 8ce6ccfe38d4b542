/*
 * Builds Hazelcast cluster members for a Spring context, either from an XML resource or from the
 * connection properties set on this bean, and keeps every instance it creates so destroy can shut
 * them all down. afterPropertiesSet requires at least one way of finding other members and, when a
 * broadcast domain is set, creates a HazelcastBroadcastReplier that is handed the same instance
 * list. Each generateHazelcastInstance call with a broadcast domain first runs a
 * HazelcastBroadcastDiscoverer, waits for replies and overwrites tcpAddresses with the members
 * found, then builds the config and starts the member. The instance list is locked on itself
 * whenever it is changed.
 */
package si.elmevo.common.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.config.ExecutorConfig;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SymmetricEncryptionConfig;
import com.hazelcast.config.TcpIpConfig;
import com.hazelcast.config.XmlConfigBuilder;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;

import si.elmevo.common.utils.HashUtil;

public class HazelcastInstanceFactory implements InitializingBean, DisposableBean
{
	private static final Logger log = LoggerFactory.getLogger(HazelcastInstanceFactory.class);

	/**
	 * Every instance created by generateHazelcastInstance; the same list object is passed to the
	 * broadcast replier, so it is never reassigned.
	 */
	private List<HazelcastInstance> hazelcastInstances = new LinkedList<HazelcastInstance>();

	/**
	 * When set, the XML alone defines the config and none of the port, encryption, executor or
	 * join properties below are applied.
	 */
	private Resource xmlConfigurationResource = null;

	/**
	 * Multicast join is used only when both group and port are set, and then it wins over TCP
	 * addresses.
	 */
	private String multicastGroup = null;
	private Integer multicastPort = null;

	/**
	 * Overwritten with the discovered members on each generateHazelcastInstance call when a
	 * broadcast domain is set, so the new value also serves later calls.
	 */
	private String[] tcpAddresses = null;

	private int port = 5701;
	private boolean portAutoIncrement = true;
	private int portCount = 100;
	/**
	 * Passed to Hazelcast as the "hazelcast.tcp.join.port.try.count" property.
	 */
	private int portTryCount = 3;

	/**
	 * Passphrase, not the raw key; it is hashed into a 16-byte AES key.
	 */
	private String encryptionKey = null;

	/**
	 * Maps executor name to pool size; one ExecutorConfig is made per entry.
	 */
	private Map<String, Integer> executorPoolSizes = null;

	private String broadcastDomain = null;
	private int broadcastPort = 5801;
	private int broadcastPortCount = 100;
	private int broadcastPortTryCount = 3;
	/**
	 * Milliseconds to sleep between starting discovery and reading the discovered members.
	 */
	private int broadcastReplyWaitTime = 2000;

	/**
	 * Exists only when broadcastDomain was set at initialisation; closed in destroy.
	 */
	private HazelcastBroadcastReplier hazelcastBroadcastReplier = null;

	public void setXmlConfigurationResource(Resource xmlConfigurationResource)
	{
		this.xmlConfigurationResource = xmlConfigurationResource;
	}

	public Resource getXmlConfigurationResource()
	{
		return xmlConfigurationResource;
	}

	public void setMulticastGroup(String multicastGroup)
	{
		this.multicastGroup = multicastGroup;
	}

	public String getMulticastGroup()
	{
		return multicastGroup;
	}

	public void setMulticastPort(Integer multicastPort)
	{
		this.multicastPort = multicastPort;
	}

	public Integer getMulticastPort()
	{
		return multicastPort;
	}

	public void setTcpAddresses(String[] tcpAddresses)
	{
		this.tcpAddresses = tcpAddresses;
	}

	public String[] getTcpAddresses()
	{
		return tcpAddresses;
	}

	/**
	 * Replaces any earlier address array with a one-element array.
	 */
	public void setTcpAddress(String tcpAddress)
	{
		this.tcpAddresses = new String[] { tcpAddress };
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public void setPortAutoIncrement(boolean portAutoIncrement)
	{
		this.portAutoIncrement = portAutoIncrement;
	}

	public boolean isPortAutoIncrement()
	{
		return portAutoIncrement;
	}

	public void setPortCount(int portCount)
	{
		this.portCount = portCount;
	}

	public int getPortCount()
	{
		return portCount;
	}

	public void setPortTryCount(int portTryCount)
	{
		this.portTryCount = portTryCount;
	}

	public int getPortTryCount()
	{
		return portTryCount;
	}

	public void setEncryptionKey(String encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}

	public String getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setExecutorPoolSizes(Map<String, Integer> executorPoolSizes)
	{
		this.executorPoolSizes = executorPoolSizes;
	}

	public Map<String, Integer> getExecutorPoolSizes()
	{
		return executorPoolSizes;
	}

	public void setBroadcastDomain(String broadcastDomain)
	{
		this.broadcastDomain = broadcastDomain;
	}

	public String getBroadcastDomain()
	{
		return broadcastDomain;
	}

	public void setBroadcastPort(int broadcastPort)
	{
		this.broadcastPort = broadcastPort;
	}

	public int getBroadcastPort()
	{
		return broadcastPort;
	}

	public void setBroadcastPortCount(int broadcastPortCount)
	{
		this.broadcastPortCount = broadcastPortCount;
	}

	public int getBroadcastPortCount()
	{
		return broadcastPortCount;
	}

	public void setBroadcastPortTryCount(int broadcastPortTryCount)
	{
		this.broadcastPortTryCount = broadcastPortTryCount;
	}

	public int getBroadcastPortTryCount()
	{
		return broadcastPortTryCount;
	}

	public void setBroadcastReplyWaitTime(int broadcastReplyWaitTime)
	{
		this.broadcastReplyWaitTime = broadcastReplyWaitTime;
	}

	public int getBroadcastReplyWaitTime()
	{
		return broadcastReplyWaitTime;
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Multicast counts only with both group and port, so a bean with just multicastGroup and
		// nothing else fails here.
		if (xmlConfigurationResource == null && (multicastGroup == null || multicastPort == null) && tcpAddresses == null && broadcastDomain == null)
			throw new IllegalArgumentException("Property 'xmlConfigurationResource' or 'multicastGroup' and 'multicastPort' or 'tcpAddresses' or 'broadcastDomain' must be specified");
		
		if (broadcastDomain != null)
			hazelcastBroadcastReplier = new HazelcastBroadcastReplier(hazelcastInstances, broadcastDomain, broadcastPort, broadcastPortCount);
	}

	@Override
	public void destroy() throws Exception
	{
		// The replier is closed before the members are shut down, and nulled so a second destroy
		// does not close it again.
		if (hazelcastBroadcastReplier != null)
		{
			hazelcastBroadcastReplier.close();
			hazelcastBroadcastReplier = null;
		}
		
		synchronized (hazelcastInstances)
		{
			for (HazelcastInstance hazelcastInstance : hazelcastInstances)
				hazelcastInstance.shutdown();

			// Clearing keeps a later destroy from calling shutdown on the same instances again.
			hazelcastInstances.clear();
		}
	}

	public HazelcastInstance generateHazelcastInstance() throws IOException
	{
		if (broadcastDomain != null)
		{
			try
			{
				HazelcastBroadcastDiscoverer hazelcastBroadcastDiscoverer = new HazelcastBroadcastDiscoverer(broadcastDomain, broadcastPort, broadcastPortTryCount);
				
				// give the other members time to answer the broadcast
				Thread.sleep(broadcastReplyWaitTime);
				
				// The members set is locked while it is copied into the new address array.
				Set<String> members = hazelcastBroadcastDiscoverer.getMembers();
				synchronized (members)
				{
					tcpAddresses = members.toArray(new String[members.size()]);
				}
				
				hazelcastBroadcastDiscoverer.close();
			}
			catch (Exception e)
			{
				log.error("Error halecast discovery via broadcast", e);
			}

			// The array is wrapped in Object[] so it fills the single placeholder instead of being
			// spread as separate arguments.
			if (log.isDebugEnabled()) log.debug("Discovered members via broadcast: {}", new Object[] { tcpAddresses });
		}
		
		Config config;
		
		if (xmlConfigurationResource != null)
		{
			config = new XmlConfigBuilder(xmlConfigurationResource.getInputStream()).build();
		}
		else
		{
			config = new Config();
			config.setProperty("hazelcast.logging.type", "slf4j");
			// The try count is handed over as a string property, e.g. the default 3 becomes "3".
			config.setProperty("hazelcast.tcp.join.port.try.count", String.valueOf(portTryCount));

			config.setNetworkConfig(new NetworkConfig());
			config.getNetworkConfig().setPort(port);
			config.getNetworkConfig().setPortAutoIncrement(portAutoIncrement);
			config.getNetworkConfig().setPortCount(portCount);

			if (encryptionKey != null)
			{
				config.getNetworkConfig().setSymmetricEncryptionConfig(new SymmetricEncryptionConfig());
				config.getNetworkConfig().getSymmetricEncryptionConfig().setEnabled(true);
				config.getNetworkConfig().getSymmetricEncryptionConfig().setAlgorithm("AES/CBC/PKCS5Padding");

				// key is the first 16 bytes of the SHA-256 hash of the configured passphrase
				byte[] key = new byte[16];

				byte[] hash = HashUtil.generateHash(encryptionKey.getBytes(Charset.forName("UTF8")), HashUtil.HashType.SHA256);

				System.arraycopy(hash, 0, key, 0, key.length);

				config.getNetworkConfig().getSymmetricEncryptionConfig().setKey(key);
			}

			if (executorPoolSizes != null)
			{
				// LinkedHashMap keeps the iteration order of executorPoolSizes; a null pool size
				// would fail when unboxed into the constructor's int.
				Map<String, ExecutorConfig> executorConfigs = new LinkedHashMap<String, ExecutorConfig>();

				for (Map.Entry<String, Integer> entry : executorPoolSizes.entrySet())
				{
					ExecutorConfig executorConfig = new ExecutorConfig(entry.getKey(), entry.getValue());
					executorConfigs.put(entry.getKey(), executorConfig);
				}

				config.setExecutorConfigs(executorConfigs);
			}

			// A fresh join config is built each time so that only the branch below decides which
			// join method is enabled.
			config.getNetworkConfig().setJoin(new JoinConfig());
			config.getNetworkConfig().getJoin().setMulticastConfig(new MulticastConfig());
			config.getNetworkConfig().getJoin().setTcpIpConfig(new TcpIpConfig());

			if (multicastGroup != null && multicastPort != null)
			{
				config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);
				config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);
				config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(multicastGroup);
				config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(multicastPort);
			}
			else if (broadcastDomain != null || tcpAddresses != null)
			{
				config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
				config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
				if (tcpAddresses != null)
					for (String tcpAddress : tcpAddresses)
						config.getNetworkConfig().getJoin().getTcpIpConfig().addMember(tcpAddress);
			}
		}

		// The started member is recorded so destroy can shut it down.
		HazelcastInstance hazelcastInstance = Hazelcast.newHazelcastInstance(config);

		synchronized (hazelcastInstances)
		{
			hazelcastInstances.add(hazelcastInstance);
		}

		return hazelcastInstance;
	}
}
