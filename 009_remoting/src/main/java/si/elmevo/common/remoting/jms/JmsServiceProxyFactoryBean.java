/*
 * Hands out a proxy for a configured service interface straight away, while the JMS endpoint
 * behind it is found later in the background. afterPropertiesSet checks the required properties
 * and builds the proxy with this bean as its interceptor. It then starts a daemon thread that asks
 * the ServiceRepository for the interface and version, retrying until a ServiceData comes back.
 * That thread builds a JmsInvokerProxyFactoryBean on the returned queue and wakes callers waiting
 * on the shared monitor. invoke blocks until that invoker exists and then delegates every call to
 * it.
 */
package si.elmevo.common.remoting.jms;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.remoting.JmsInvokerProxyFactoryBean;
import org.springframework.util.ClassUtils;

/**
 * Implements class used for retrieving service proxy for service defined by
 * configuration.
 * 
 */
public class JmsServiceProxyFactoryBean implements FactoryBean<Object>,
		MethodInterceptor, InitializingBean {

	/** Logger. */
	private static final Logger log = LoggerFactory
			.getLogger(JmsServiceProxyFactoryBean.class);

	/** Repository of services. */
	private ServiceRepository serviceRepository;

	/** Service interface configured. */
	private Class<?> serviceInterface;

	/** Service version to lookup. */
	private String version;

	/** Receive timeout. */
	private long receiveTimeout = 0;

	/** Lookup sleep time. */
	private long lookupSleepTime = 10000;

	/** Service proxy. */
	private Object serviceProxy;

	/** Class loader. */
	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

	/** JMS service proxy. */
	private JmsInvokerProxyFactoryBean jmsInvokerProxyFactoryBean;

	/** JMS service proxy monitor. */
	private Object jmsInvokerProxyFactoryBeanMonitor = new Object();

	/** Setter for service repository. */
	public void setServiceRepository(ServiceRepository serviceRepository) {
		this.serviceRepository = serviceRepository;
	}

	/** Setter for service class. */
	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	/** Setter for version. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** Setter for receive timeout. */
	public void setReceiveTimeout(long receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}

	/** Setter for lookup sleep time. */
	public void setLookupSleepTime(long lookupSleepTime) {
		this.lookupSleepTime = lookupSleepTime;
	}

	/**
	 * The proxy only exists after this runs, and the lookup thread starts only once all three
	 * required properties are set.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		if (serviceRepository == null) {
			throw new IllegalArgumentException(
					"Property 'serviceRepository' is required");
		} else if (serviceInterface == null) {
			throw new IllegalArgumentException(
					"Property 'serviceInterface' is required");
		} else if (version == null) {
			throw new IllegalArgumentException(
					"Property 'version' is required");
		}

		// This bean is the interceptor, so every method call on the proxy arrives in invoke.
		serviceProxy = new ProxyFactory(serviceInterface, this)
				.getProxy(beanClassLoader);

		Thread thread = new Thread("Jms service lookup thread") {
			@Override
			public void run() {

				// A null result or any exception leads to a sleep of lookupSleepTime (10000 ms by
				// default) and another try, with no limit on attempts.
				while (true) {

					try {

						log.trace(
								"Looking up for jms service [{}] with version [{}]",
								serviceInterface.getName(), version);

						ServiceData serviceData = serviceRepository
								.findService(serviceInterface.getName(),
										version);

						if (serviceData != null) {

							// The field is assigned and configured while the monitor is held, and
							// invoke checks it under the same monitor. Callers therefore never
							// proceed with a half-configured invoker, and notifyAll releases all
							// of them at once.
							synchronized (jmsInvokerProxyFactoryBeanMonitor) {

								jmsInvokerProxyFactoryBean = new JmsInvokerProxyFactoryBean();

								jmsInvokerProxyFactoryBean
										.setServiceInterface(serviceInterface);
								jmsInvokerProxyFactoryBean
										.setConnectionFactory(serviceRepository
												.getConnectionFactory());

								jmsInvokerProxyFactoryBean
										.setQueueName(serviceData.getQueue());
								jmsInvokerProxyFactoryBean
										.setReceiveTimeout(receiveTimeout);
								jmsInvokerProxyFactoryBean.afterPropertiesSet();

								jmsInvokerProxyFactoryBeanMonitor.notifyAll();

							}

							// After one successful lookup the thread ends, so the queue is never
							// looked up again.
							break;

						} else {
							log.error("Service data is null");
						}

					} catch (Exception e) {
						log.error("Error looking up for jms service", e);
					}

					try {
						Thread.sleep(lookupSleepTime);
					} catch (Exception e) {
						// NO OP
					}

				}

			}
		};
		// As a daemon, a lookup that never succeeds does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public Object getObject() throws Exception {
		return serviceProxy;
	}

	@Override
	public Class<?> getObjectType() {
		// This comes from configuration, so it is known before the background lookup finishes.
		return serviceInterface;
	}

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {

		// There is no timeout, so a call blocks for as long as the lookup thread has not built the
		// invoker.
		synchronized (jmsInvokerProxyFactoryBeanMonitor) {

			while (jmsInvokerProxyFactoryBean == null) {
				jmsInvokerProxyFactoryBeanMonitor.wait();
			}

		}

		return jmsInvokerProxyFactoryBean.invoke(methodInvocation);

	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
