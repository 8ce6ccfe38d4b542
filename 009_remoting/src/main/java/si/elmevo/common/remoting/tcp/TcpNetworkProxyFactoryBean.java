/*
 * Creates a Spring-managed proxy for a service interface that sends each call over a TCP client
 * and waits for the matching reply. afterPropertiesSet checks the two required properties, builds
 * the proxy and starts a daemon reader thread. That thread files each incoming
 * MethodExecutedResponse by message id and wakes waiting callers. invoke sends an
 * ExecuteMethodMessage and blocks until its id arrives or the active flag drops. destroy clears
 * that flag and wakes all waiters.
 */
package si.elmevo.common.remoting.tcp;

import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.tcp.TcpNetworkClient;

public class TcpNetworkProxyFactoryBean implements FactoryBean<Object>, MethodInterceptor, InitializingBean,
		DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(TcpNetworkProxyFactoryBean.class);

	/**
	 * Guards messageIdCounter so concurrent calls each get a distinct id, starting from 1.
	 */
	private Object messageIdCountMonitor = new Object();
	private long messageIdCounter = 1;

	// model
	private Class<?> serviceInterface;
	private Object serviceProxy;

	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

	// connectivity
	private TcpNetworkClient tcpNetworkClient;
	private int connectTimeout = 10 * 1000;

	private Object responsesMonitor = new Object();
	/**
	 * Guarded by responsesMonitor: the reader thread puts entries and the calling thread removes
	 * its own.
	 */
	private Map<Long, MethodExecutedResponse> responses = new HashMap<Long, MethodExecutedResponse>();

	/**
	 * Shared by the reader thread and callers; false tells blocked callers to stop waiting.
	 */
	private boolean active = false;

	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public void setTcpNetworkClient(TcpNetworkClient tcpNetworkClient) {
		this.tcpNetworkClient = tcpNetworkClient;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (serviceInterface == null)
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		if (tcpNetworkClient == null)
			throw new IllegalArgumentException("Property 'tcpNetworkClient' is required");

		// The proxy routes every interface method to invoke on this bean.
		serviceProxy = (new ProxyFactory(serviceInterface, this)).getProxy(beanClassLoader);

		active = true;
		Thread thread = new Thread("Response reader thread for " + tcpNetworkClient.getAddress() + ":"
				+ tcpNetworkClient.getPort()) {
			@Override
			public void run() {
				try {
					while (active) {
						NetworkMessage networkMessage = tcpNetworkClient.receiveMessage();

						// A message whose data is not a MethodExecutedResponse throws here, which
						// ends the loop through the catch.
						MethodExecutedResponse methodExecutedResponse = (MethodExecutedResponse) networkMessage
								.getData();
						synchronized (responsesMonitor) {
							responses.put(methodExecutedResponse.getMessageId(), methodExecutedResponse);
							responsesMonitor.notifyAll();
						}
					}
				} catch (Exception e) {
					log.trace("Error handling response", e);
				} finally {
					// Clearing the flag under the monitor and notifying releases every caller
					// blocked in invoke, so none waits forever after the reader exits.
					synchronized (responsesMonitor) {
						active = false;
						responsesMonitor.notifyAll();
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void destroy() throws Exception {
		active = false;
		// Woken callers see active false and fail with "Not connected" unless their reply already
		// arrived.
		synchronized (responsesMonitor) {
			responsesMonitor.notifyAll();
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

	@Override
	public Object invoke(final MethodInvocation invocation) throws Throwable {
		Long messageId;
		synchronized (messageIdCountMonitor) {
			messageId = messageIdCounter++;
		}

		String methodName = invocation.getMethod().getName();
		Class<?>[] parameterTypes = invocation.getMethod().getParameterTypes();
		Object[] arguments = invocation.getArguments();

		ExecuteMethodMessage executeMethodMessage = new ExecuteMethodMessage();
		executeMethodMessage.setMessageId(messageId);
		executeMethodMessage.setMethodName(methodName);
		executeMethodMessage.setParameterTypes(parameterTypes);
		executeMethodMessage.setArguments(arguments);

		if (!tcpNetworkClient.waitForConnection(this.connectTimeout)) {
			throw new RuntimeException("Not connected");
		}
		tcpNetworkClient.sendMessage(executeMethodMessage);

		MethodExecutedResponse methodExecutedResponse = null;

		synchronized (responsesMonitor) {
			// Waking for another id does not end the wait: a caller with id 3 woken by reply 2
			// checks again and keeps waiting.
			while (!responses.containsKey(messageId) && active) {
				responsesMonitor.wait();
			}
			// Removing the entry stops delivered replies from piling up; the result is null when
			// the wait ended because active became false.
			methodExecutedResponse = responses.remove(messageId);
		}

		if (methodExecutedResponse == null) {
			throw new RuntimeException("Not connected");
		}

		if (methodExecutedResponse.getThrowable() != null) {
			// A throwable from the remote side is rethrown to the caller unchanged.
			throw methodExecutedResponse.getThrowable();
		}

		return methodExecutedResponse.getResult();
	}

}
