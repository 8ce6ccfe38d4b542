package si.elmevo.common.remoting.distributed;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * Rmi distributed service. Uses DistributedService with rmi proxy clients for remote calls.
 * The same service interfaces is used on both server and client side.
 * 
 * Example:
 *   <bean id="bean" class="si.elmevo.common.remoting.distributed.RmiDistributedService">
 *     <property name="serviceInterface" value="my.complex.ServiceInterface" />
 *     <property name="addressList">
 *       <list>
 *         <value>rmi://cluster2:8081/Service</value>
 *         <value>rmi://cluster2:8082/Service</value>
 *       </list>
 *     </property>
 *      
 *   </bean>
 */
public class RmiDistributedService extends DistributedService implements InitializingBean {

	/** Rmi client address list */
	private String[] addressList;
	
	/** Set address string. String is split using , or ; characters */
	public void setAddressString(String addressList) {
		this.addressList = addressList.split("[,;]");
	}
	
	/** Set address list */
	public void setAddressList(String[] addressList) {
		this.addressList = addressList;
	}
	
	/**
	 * The service list is built from addressList in afterPropertiesSet, so values set from
	 * configuration are ignored. Only super.setServiceList is used.
	 */
	@Override
	@Deprecated
	public void setServiceList(Object[] serviceList) {}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (getServiceInterface() == null) {
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		}
		if (addressList == null) {
			throw new IllegalArgumentException("Property 'addressList' is required");
		}
		if (addressList.length == 0) {
			throw new IllegalArgumentException("AddressList is empty");
		}
		List<Object> serviceList = new LinkedList<Object>();
		for (String address : addressList) {
			RmiProxyFactoryBean rmiProxyFactoryBean = new RmiProxyFactoryBean();
			rmiProxyFactoryBean.setServiceInterface(getServiceInterface());
			rmiProxyFactoryBean.setServiceUrl(address);
			// Stub refresh after a connect failure lets a restarted server be reached again
			// without restarting the client.
			rmiProxyFactoryBean.setRefreshStubOnConnectFailure(true);
			// No lookup at startup means an unreachable server does not stop the context from
			// starting; the lookup is done on first use instead.
			rmiProxyFactoryBean.setLookupStubOnStartup(false);
			// The factory bean is not container managed, so its initialization has to be called by
			// hand before getObject returns a usable proxy.
			rmiProxyFactoryBean.afterPropertiesSet();
			serviceList.add(rmiProxyFactoryBean.getObject());
		}
		super.setServiceList(serviceList.toArray());
		// The list must be set before super.afterPropertiesSet, which validates it and builds the
		// ServiceInfo array from it.
		super.afterPropertiesSet();
	}
	
}
