/*
 * Turns a Java service interface into a Spring-managed proxy whose method calls are sent over TCP
 * as RemoteMethodInvocation messages, with the replies arriving separately. afterPropertiesSet
 * checks the configuration, creates a TcpNetworkClient if none was injected, registers this bean
 * as that client's message handler and builds the proxy that getObject returns. Each proxied call
 * goes through invoke, which records the call id in the shared responses map, sends the message
 * and waits on that map. handleMessage stores each incoming result under its id and wakes the
 * waiters. destroy drops pending entries and shuts down the client only if this bean created it.
 */
package si.elmevo.common.remoting;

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
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.tcp.TcpNetworkClient;
import si.elmevo.common.utils.StringUtil;

public class TcpServiceProxyFactoryBean
implements FactoryBean<Object>, MethodInterceptor, InitializingBean, DisposableBean, NetworkMessageHandler {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TcpServiceProxyFactoryBean.class);
	
	// configurable:
	private TcpNetworkClient tcpNetworkClient;
	private String address;
	private int port;
	private String serviceName; 
	private Class<?> serviceInterface;
	private int connectTimeout = 10000;
	/**
	 * Used with System.currentTimeMillis in invoke, so it is in milliseconds: the default 60000
	 * gives each call 60 seconds to get its reply.
	 */
	private int readTimeout = 60000;
	
	// internal:
	private boolean internalTcpClient = false;
	private Object serviceProxy;
	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();
	/**
	 * Maps a call id to its result. A key with a null value means a caller is still waiting, and a
	 * missing key means nobody is waiting any more. The map is also the monitor for wait and
	 * notifyAll.
	 */
	private Map<String, RemoteMethodInvocationResult> responses = new HashMap<>();
	
	public TcpNetworkClient getTcpNetworkClient() {
		return tcpNetworkClient;
	}
	public void setTcpNetworkClient(TcpNetworkClient tcpNetworkClient) {
		this.tcpNetworkClient = tcpNetworkClient;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public Class<?> getServiceInterface() {
		return serviceInterface;
	}
	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	public int getConnectTimeout() {
		return connectTimeout;
	}
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	public int getReadTimeout() {
		return readTimeout;
	}
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		if (StringUtil.isEmpty(getServiceName())) {
			throw new IllegalArgumentException("Property 'serviceName' is required");
		}
		if (getServiceInterface() == null) {
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		}
		// Address and port are only required when no client was injected.
		if (tcpNetworkClient == null) {
			if (StringUtil.isEmpty(getAddress())) {
				throw new IllegalArgumentException("Property 'address' is required");
			}
			if (getPort() < 1) {
				throw new IllegalArgumentException("Property 'port' is required");
			}
			// Marks the client as owned by this bean so that destroy shuts it down and leaves an
			// injected client alone.
			internalTcpClient = true;
			tcpNetworkClient = new TcpNetworkClient();
			tcpNetworkClient.setAddress(getAddress());
			tcpNetworkClient.setPort(getPort());
			tcpNetworkClient.setConnectTimeout(getConnectTimeout());
			tcpNetworkClient.afterPropertiesSet();
		}
		tcpNetworkClient.setNetworkMessageHandler(this);
		// The proxy sends every call on the interface to invoke on this bean.
		serviceProxy = new ProxyFactory(getServiceInterface(), this).getProxy(this.beanClassLoader);
	}
	
	@Override
	public void destroy() throws Exception {
		synchronized (responses) {
			// Once cleared, handleMessage drops any late reply. After the client is set to null, a
			// caller that rechecks the loop gets "Connection is closed".
			responses.clear();
		}
		if (internalTcpClient) {
			if (tcpNetworkClient != null) {
				try {tcpNetworkClient.destroy();} catch (Exception e) {}
				tcpNetworkClient = null;
			}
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
	public Object invoke(MethodInvocation invocation) throws Throwable {
		tcpNetworkClient.waitForConnection(getConnectTimeout());
		String methodName = invocation.getMethod().getName();
		Class<?>[] parameterTypes = invocation.getMethod().getParameterTypes();
		Object[] arguments = invocation.getArguments();
		
		RemoteMethodInvocation remoteMethodInvocation = new RemoteMethodInvocation();
		remoteMethodInvocation.setServiceName(getServiceName());
		remoteMethodInvocation.setMethodName(methodName);
		remoteMethodInvocation.setParameterTypes(parameterTypes);
		remoteMethodInvocation.setArguments(arguments);

		synchronized (responses) {
			// The id is registered before sending, so a fast reply is not dropped by handleMessage
			// as already timed out.
			responses.put(remoteMethodInvocation.getId(), null);
		}
		
		// The deadline is set before sending, so the time spent sending also counts against the
		// read timeout.
		long waitUntil = System.currentTimeMillis() + getReadTimeout();
		
		tcpNetworkClient.sendMessage(remoteMethodInvocation);
		
		// this will block waiting for the response (with timeout set)
		String id = remoteMethodInvocation.getId();
		synchronized (responses) {
			while (tcpNetworkClient != null) {
				RemoteMethodInvocationResult remoteMethodInvocationResult = responses.get(id);
				if (remoteMethodInvocationResult == null) {
					// For example, with 45 seconds gone of 60000 ms, waitTime is 15000. The loop
					// rechecks after every wake-up, because notifyAll also wakes callers waiting
					// for other ids.
					long waitTime = waitUntil - System.currentTimeMillis();
					if (waitTime <= 0) {
						// Removing the id makes handleMessage ignore a reply that arrives later.
						responses.remove(id);
						throw new RemoteExecutionException("Response timeout reached");
					} else {
						responses.wait(waitTime);
					}
				} else {
					responses.remove(id);
					if (remoteMethodInvocationResult.getException() != null) {
						// An exception reported by the remote side is rethrown to the caller as it
						// is.
						throw remoteMethodInvocationResult.getException();
					}
					return remoteMethodInvocationResult.getResult();
				}
			}
			throw new RemoteExecutionException("Connection is closed");
		}
	}

	@Override
	public void handleMessage(NetworkMessage networkMessage) throws Exception {
		try {
			// A wrong message type or a null object ends up in the catch below and is only logged.
			RemoteMethodInvocationResult remoteMethodInvocationResult = (RemoteMethodInvocationResult) networkMessage.getObject();
			String id = remoteMethodInvocationResult.getId();
			if (id == null) {
				return; // protocol error
			}
			synchronized (responses) {
				// containsKey tells a pending entry, whose value is null, apart from an id that
				// was removed.
				if (!responses.containsKey(id)) {
					return; // already timed out...
				} else {
					responses.put(id, remoteMethodInvocationResult);
					// notifyAll is used because several callers may be waiting on the same
					// monitor.
					responses.notifyAll();
				}
			}
		} catch (Throwable e) {
			// ignore
			LOGGER.debug("Error handing response message", e);
		}
	}
}
