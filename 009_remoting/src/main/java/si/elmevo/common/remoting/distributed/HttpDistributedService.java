package si.elmevo.common.remoting.distributed;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * Http distributed service. Uses DistributedService with http invoker clients for remote calls.
 * The same service interfaces is used on both server and client side.
 * 
 * Example:
 *   <bean id="bean" class="si.elmevo.common.remoting.distributed.HttpDistributedService">
 *     <property name="serviceInterface" value="my.complex.ServiceInterface" />
 *     <property name="addressList">
 *       <list>
 *         <value>http://cluster2:8081/Service</value>
 *         <value>http://cluster2:8082/Service</value>
 *       </list>
 *     </property>
 *      
 *   </bean>
 */
public class HttpDistributedService extends DistributedService implements InitializingBean {

	/** Http client address list */
	private String[] addressList;
	
	/** Set address string. String is split using , or ; characters */
	public void setAddressString(String addressList) {
		// Parts are not trimmed, so "a, b" gives an address with a leading space. A trailing
		// separator gives no empty last entry.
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
			// Each address gets its own HTTP invoker client, in the same order as addressList,
			// which decides the round-robin order.
			HttpInvokerProxyFactoryBean httpInvokerProxyFactoryBean = new HttpInvokerProxyFactoryBean();
			httpInvokerProxyFactoryBean.setServiceInterface(getServiceInterface());
			httpInvokerProxyFactoryBean.setServiceUrl(address);
			// The factory bean is not container managed, so its initialization has to be called by
			// hand before getObject returns a usable proxy.
			httpInvokerProxyFactoryBean.afterPropertiesSet();
			serviceList.add(httpInvokerProxyFactoryBean.getObject());
		}
		// The list must be set before super.afterPropertiesSet, which validates it and builds the
		// ServiceInfo array from it.
		super.setServiceList(serviceList.toArray());
		super.afterPropertiesSet();
	}
	
}
