package si.elmevo.common.remoting.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Hazelcast service exporter bean. Used by HazelcastServiceProxyFactoryBean to get list
 * of members that provide specific service connected to a class. Registers all service
 * exporters with specified hazelcastInstance to a specific name end executes Callable tasks 
 * on members.
 * 
 * Example:
 *  <bean class="si.elmevo.common.remoting.hazelcast.ServiceRepository">
 *    <property name="hazelcastInstance" ref="hzInstance" />
 *    <property name="namePrefix" value="remoting." />
 *    <property name="serviceExporters">
 *      <list>
 *        <!-- Configuration here -->
 *      </list>
 *    </property>
 *  </bean>
 * 
 * @see HazelcastServiceProxyFactoryBean
 */
public class ServiceRepository implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(ServiceRepository.class);
	
	/**
	 * This registry maps a local member UUID to its repository, so several Hazelcast instances in
	 * one JVM stay separate. Access is synchronized on the map.
	 */
	private static Map<String, ServiceRepository> repositories = new HashMap<String, ServiceRepository>();
	
	/**
	 * Get ServiceRepository rigestered for specified hazelcast instanceUuid
	 * @param uuid
	 * @return
	 */
	public static ServiceRepository getServiceRepositoryForUuid(String uuid) {
		synchronized (repositories) {
			return repositories.get(uuid);
		}
	}
		
	private String namePrefix = "remoting.";
	
	private HazelcastInstance hazelcastInstance;
	private List<ServiceExporter> serviceExporters;
	
	private Map<ServiceExporterKey, ServiceExporter> serviceExportMap = new HashMap<ServiceExporterKey, ServiceExporter>();
	
	/**
	 * Set name prefix. Used on every hazelcast name used (map names, service names etc).
	 * @param namePrefix prefix
	 */
	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}
	
	/**
	 * Get name prefix. Used on every hazelcast name used (map names, service names etc).
	 * @return prefix
	 */
	public String getNamePrefix() {
		return namePrefix;
	}

	/**
	 * Set hazelcast instance used.
	 * @param hazelcastInstance
	 */
	public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}
	
	/**
	 * Get hazelcast instance used
	 * @return null if not instance is provided
	 */
	public HazelcastInstance getHazelcastInstance() {
		return hazelcastInstance;
	}
	
	/**
	 * Set list of ServiceExporters to use.
	 * @param serviceExporters
	 */
	public void setServiceExporters(List<ServiceExporter> serviceExporters) {
		this.serviceExporters = serviceExporters;
	}
	
	/**
	 * Get list of ServiceExporters
	 * @return null if no serviceExporters is provided
	 */
	public List<ServiceExporter> getServiceExporters() {
		return serviceExporters;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (hazelcastInstance == null) {
			throw new IllegalArgumentException("Property 'hazelcastInstance' is requied");
		}
		log.debug("Local uuid: {}", getLocalUuid());
		synchronized (repositories) {
			// Registration happens before the exporters are published, so a member listed in a
			// provider set can already resolve its repository.
			repositories.put(getLocalUuid(), this);			
		}
		if (serviceExporters != null) {
			for (ServiceExporter serviceExporter : serviceExporters) {
				serviceExportMap.put(new ServiceExporterKey(serviceExporter), serviceExporter);
				
				// This name must match the one built in getMembersFor. The proxy side passes a
				// class name, so getInterfaceClass must render to the same string.
				String setName = namePrefix + "service." + serviceExporter.getInterfaceClass() + 
						"[" + serviceExporter.getVersion() + "]";
				Set<String> serviceProviders = hazelcastInstance.getSet(setName);
				// The cluster-wide set records this member as a provider. destroy removes only the
				// local registry entry and leaves this set unchanged.
				serviceProviders.add(getLocalUuid());
				
				if (log.isDebugEnabled()) {
					log.debug("Service provider map for {}: {}", setName, serviceProviders.toArray(new String[0]));
				}
			}
		}
	}
	
	@Override
	public void destroy() throws Exception {
		synchronized (repositories) {
			repositories.remove(getLocalUuid());
		}
	}
	
	private String getLocalUuid() {
		return hazelcastInstance.getCluster().getLocalMember().getUuid();
	}
	
	private Member getMemberByUuid(String uuid) {
		for (Member member : hazelcastInstance.getCluster().getMembers()) {
			if (member.getUuid().equals(uuid)) {
				return member;
			}
		}
		return null;
	}
	
	/**
	 * Get list of members exporting specified service and version
	 * @param className name of the class
	 * @param version version of the service
	 * @return list of members
	 */
	public List<Member> getMembersFor(String className, String version) {
		List<Member> members = new LinkedList<Member>();
		String setName = namePrefix + "service." + className + "[" + version + "]";
		Set<String> serviceProviders = hazelcastInstance.getSet(setName);
		if (log.isTraceEnabled()) {
			log.trace("Found service provider map for {}: {}", setName, serviceProviders.toArray(new String[0]));
		}
		// UUIDs of members no longer in the cluster are skipped, so stale set entries do not cause
		// calls to members that have left.
		for (String uuid : serviceProviders) {
			Member member = getMemberByUuid(uuid);
			if (member != null) {
				members.add(member);
			}
		}
		return members;
	}
	
	/**
	 * Get ExectutorService for current hazelcast instance
	 * @return
	 */
	public IExecutorService getExecutorService() {
		// The proxy and the executing members must use the same prefix so they share one named
		// executor.
		return hazelcastInstance.getExecutorService(namePrefix + "executorService");
	}
	
	/**
	 * Get service exporter for className and version pair 
	 * @param className
	 * @param version
	 * @return null if no exporter is found
	 */
	public ServiceExporter getServiceExporterFor(String className, String version) {
		// This lookup is only local; it finds only exporters registered on this member.
		return serviceExportMap.get(new ServiceExporterKey(className, version));
	}

}
