package si.elmevo.common.remoting.hazelcast;

import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.ClassUtils;

/**
 * Factory bean for hazelcast service proxies.
 * 
 * Proxy is created based on class or interface provided to <code>serviceInterface</code>
 * Version is used to get correct service provider.
 * 
 * @see ServiceExporter
 */
public class HazelcastServiceProxyFactoryBean implements FactoryBean<Object>, MethodInterceptor, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(HazelcastServiceProxyFactoryBean.class);
	
	private Random random = new Random();
	
	/** Service repository this factory bean is using */
	private ServiceRepository serviceRepository;
	
	/** Class or interface this proxy uses */
	private Class<?> serviceInterface;
	
	/** Version of the service provider */
	private String version;
	
	/** Timeout for member lookup */
	private long memberLookupTimeout = 10000;
	
	/** Timeout for method call to a member */
	private long methodCallTimeout = 0;
	
	/** Proxy that calls methods on members */
	private Object serviceProxy;	
	
	private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();
	
	/**
	 * Get service repository to use
	 * @return repository
	 */
	public ServiceRepository getServiceRepository() {
		return serviceRepository;
	}
	
	/**
	 * Set service repository to use
	 * @param serviceRepository
	 */
	public void setServiceRepository(ServiceRepository serviceRepository) {
		this.serviceRepository = serviceRepository;
	}
	
	/**
	 * Get service interface
	 * @return interface
	 */
	public Class<?> getServiceInterface() {
		return serviceInterface;
	}
	
	/**
	 * Set service interface
	 * @param serviceInterface interface or class to use for method calls
	 */
	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	
	/**
	 * Get service version (used to get exporters)
	 * @return version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Set service version (used to get exporters)
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Get member lookup timeout
	 * @return timeout in miliseconds
	 */
	public long getMemberLookupTimeout() {
		return memberLookupTimeout;
	}
	
	/**
	 * Set memebr lookup timeout
	 * @param memberLookupTimeout timeout in miliseconds
	 */
	public void setMemberLookupTimeout(long memberLookupTimeout) {
		this.memberLookupTimeout = memberLookupTimeout;
	}
	
	/**
	 * Get method call timeout
	 * @return timeout in miliseconds
	 */
	public long getMethodCallTimeout() {
		return methodCallTimeout;
	}
	
	/**
	 * Set method call timeout
	 * @param methodCallTimeout timeout in miliseconds
	 */
	public void setMethodCallTimeout(long methodCallTimeout) {
		this.methodCallTimeout = methodCallTimeout;
	}
			
	@Override
	public void afterPropertiesSet() throws Exception {
		if (serviceRepository == null) {
			throw new IllegalArgumentException("Property 'serviceRepository' is required");
		}
		if (serviceInterface == null) {
			throw new IllegalArgumentException("Property 'serviceInterface' is required");
		}
		if (version == null) {
			throw new IllegalArgumentException("Property 'version' is required");
		}
		serviceProxy = new ProxyFactory(serviceInterface, this).getProxy(this.beanClassLoader);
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
	public Object invoke(MethodInvocation invocation) throws Throwable {
		String methodName = invocation.getMethod().getName();
		Class<?>[] parameterTypes = invocation.getMethod().getParameterTypes();
		Object[] arguments = invocation.getArguments();		

		// Lookup is polled about once a second until the deadline. With a timeout of zero or less
		// the loop never runs and the call fails at once.
		long memberLookupTimeLimit = System.currentTimeMillis() + memberLookupTimeout;

		List<Member> members = null;
		while (System.currentTimeMillis() < memberLookupTimeLimit) {
			members = serviceRepository.getMembersFor(serviceInterface.getName(), version);
			if (members != null && !members.isEmpty()) {
				break;
			}
			try {
				// An interrupt is swallowed and the interrupt flag is not restored, so polling
				// continues until the deadline.
				Thread.sleep(1000);
			} catch (InterruptedException e) {}
		}
		if (members == null || members.isEmpty()) {
			throw new RuntimeException("Member lookup failed");
		}

		while (!members.isEmpty()) {
			// Members are chosen at random without repeats. Removing them changes the list
			// returned by the repository, which getMembersFor builds fresh on each call.
			Member member = members.remove(random.nextInt(members.size()));
			log.trace("Sending execution to member {}", member.getUuid());
			
			IExecutorService executorService = serviceRepository.getExecutorService();
			
			MethodExecutionCallable methodExecutionCallable = new MethodExecutionCallable(
					serviceInterface.getName(), version, methodName, parameterTypes, arguments);
			
			// The callable is serialized to the member, so its arguments and parameter types must
			// be serializable.
			Future<MethodExecutionResult> future = executorService.submitToMember(methodExecutionCallable, member);
			
			MethodExecutionResult methodExecutionResult = null;
			try {				
				// A methodCallTimeout of zero or less waits for the result with no limit.
				if (methodCallTimeout > 0) {
					methodExecutionResult = future.get(methodCallTimeout, TimeUnit.MILLISECONDS);
				} else {
					methodExecutionResult = future.get();
				}
			} catch (Throwable t) {
				log.trace("Error calling method on member " + member.getUuid(), t);
				continue;
			}
			
			if (methodExecutionResult == null) {
				log.trace("Result is null");
				continue;
			}
			
			// An exception thrown by the service method comes back inside the result and is
			// rethrown here without trying other members.
			if (methodExecutionResult.getThrowable() != null) {
				throw methodExecutionResult.getThrowable();
			}
			
			return methodExecutionResult.getResult();
		}
		throw new RuntimeException("All calls to members failed");
	}
		
	@Override
	public boolean isSingleton() {
		return true;
	}

}
