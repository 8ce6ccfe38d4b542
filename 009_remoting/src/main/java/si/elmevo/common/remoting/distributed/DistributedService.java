package si.elmevo.common.remoting.distributed;

import java.lang.reflect.InvocationTargetException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.util.ClassUtils;

/**
 * Distributed service factory bean. Uses proxy to call methods on services. Try next service on error and
 * temporarily disable failed services
 */
public class DistributedService implements FactoryBean<Object>, MethodInterceptor, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(DistributedService.class);
	
	/** Proxy object */
	private Object serviceProxy;
	
	/** Class or service interface */
	private Class<?> serviceInterface;
	
	/** FailTimeouts configuration */
	private long[] failTimeouts = {10000};
	
	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();
	
	/** Service list supplied from xml configuration */
	private Object[] serviceList;
	
	/** Service info for each service in serviceList */
	private ServiceInfo[] services;
	
	/** Current service index */
	private int serviceIndex = 0;
	
	/**
	 * Set distributed service list
	 * @param serviceList
	 */
	public void setServiceList(Object[] serviceList) {
		this.serviceList = serviceList;
	}
	
	/**
	 * Set service interface
	 * @param serviceInterface
	 */
	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	
	/**
	 * Get service interface
	 * @return null if no service interface is set
	 */
	public Class<?> getServiceInterface() {
		return serviceInterface;
	}
	
	/**
	 * Set fail timeouts configuration (miliseconds)
	 * @param failTimeouts
	 */
	public void setFailTimeouts(long[] failTimeouts) {
		this.failTimeouts = failTimeouts;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (serviceInterface == null) {
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		}
		if (failTimeouts == null) {
			throw new IllegalArgumentException("Property 'failTimeouts' is required");
		}
		if (failTimeouts.length == 0) {
			throw new IllegalArgumentException("FailTimeouts is empty");
		}
		if (serviceList == null) {
			throw new IllegalArgumentException("Property 'serviceList' is required");
		}
		if (serviceList.length == 0) {
			throw new IllegalArgumentException("ServiceList is empty");
		}
		// The proxy routes every interface call to invoke(). The service list is checked element
		// by element below, so a null entry fails here with a NullPointerException.
		serviceProxy = new ProxyFactory(serviceInterface, this).getProxy(this.beanClassLoader);
		services = new ServiceInfo[serviceList.length];
		int i = 0;
		for (Object service : serviceList) {
			if (!serviceInterface.isAssignableFrom(service.getClass())) {
				throw new IllegalArgumentException("Class " + service.getClass().getName() + 
						" does not implements " + serviceInterface.getName());
			}
			// All ServiceInfo objects share the same failTimeouts array, so changing it later
			// changes the backoff for every service.
			this.services[i++] = new ServiceInfo(serviceInterface, service, failTimeouts);
		}
	}
	
	@Override
	public Object getObject() throws Exception {
		return serviceProxy;
	}
	
	@Override
	public Class<?> getObjectType() {
		return serviceInterface;
	}

	@Override
	public boolean isSingleton() {
		return true;
	}
	
	/**
	 * Get next available service. Services are used in circular order. 
	 * Services with pending fail timeouts are skipped.
	 * @return service info, null if no available services found
	 */
	private synchronized ServiceInfo getNextService() {
		for (int i = 0; i < services.length; i++) {
			// The cursor advances before the availability check, so each call starts one past the
			// previously chosen slot and a full pass over services.length visits every entry
			// exactly once.
			ServiceInfo serviceInfo = services[serviceIndex];
			serviceIndex = (serviceIndex + 1) % services.length;
			// A zero next attempt time means the service has no recorded failure and can be used
			// at once.
			if (serviceInfo.getNextAttemptTime() <= 0) {				
				return serviceInfo;
			}
			// An expired fail timeout lets the service be retried, but a failure is recorded
			// first, so the retry already has a new next attempt time and other callers skip it
			// while it is tested.
			if (serviceInfo.getNextAttemptTime() <= System.currentTimeMillis()) {
				serviceInfo.addAttemptFailure();
				return serviceInfo;
			}
		}
		return null;
	}
	
	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		// Each pass asks for the next available service, so one call tries at most services.length
		// services before giving up.
		for (int i = 0; i < services.length; i++) {
			ServiceInfo serviceInfo = getNextService();
			if (serviceInfo == null) {
				throw new IllegalAccessException("No available services found");
			}
			try {
				Object value = serviceInfo.execute(invocation.getMethod(), invocation.getArguments());
				// A successful call clears the failure history, so the next failure starts again
				// from the first fail timeout.
				synchronized (this) {
					serviceInfo.resetFailAttempts();
					return value;
				}
			} catch (IllegalAccessException e) {
				log.debug("Error while executing method", e);
				synchronized (this) {
					serviceInfo.addAttemptFailure();
				}
			} catch (IllegalArgumentException e) {
				log.debug("Error while executing method", e);
				synchronized (this) {
					serviceInfo.addAttemptFailure();
				}
			} catch (InvocationTargetException e) {
				// Only RemoteAccessException counts as a service failure. Any other cause comes
				// from the target method itself, so the service is treated as healthy and the
				// original exception is rethrown to the caller.
				if (!(e.getCause() instanceof RemoteAccessException)) {
					synchronized (this) {
						serviceInfo.resetFailAttempts();
					}
					throw e.getCause();
				} else {
					log.debug("Error while executing method", e.getCause());
				}
				synchronized (this) {
					serviceInfo.addAttemptFailure();
				}
			} catch (Throwable t) {
				log.debug("Error while executing method", t);
				synchronized (this) {
					serviceInfo.addAttemptFailure();
				}			
			}			
		}
		throw new IllegalAccessException("No available services found");
	}
	
}
