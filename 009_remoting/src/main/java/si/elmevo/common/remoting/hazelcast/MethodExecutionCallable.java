/*
 * Carries one method call to a cluster member as a serializable task. The caller fills in the
 * class name, version, method name, parameter types and arguments, and Hazelcast injects the
 * member's own instance. call() then finds that member's ServiceRepository by its local uuid, gets
 * the exporter for the class and version, and invokes the method through it.
 */
package si.elmevo.common.remoting.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

/**
 * Hazelcast Execution callable. Locates service ServiceExporter and invokes HazelcastInvoker for
 * specified method.
 */
public class MethodExecutionCallable implements Callable<MethodExecutionResult>, HazelcastInstanceAware, Serializable {

	private static final long serialVersionUID = 1869946657542839849L;
	
	/**
	 * Transient, so it is not serialized with the task; it must be injected on the executing
	 * member before call(), or call() fails with a NullPointerException.
	 */
	private transient HazelcastInstance hazelcastInstance;	
	
	private String className;
	private String version;
	private String methodName;
	private Class<?>[] parameterTypes;
	private Object[] arguments;
	
	public void setHazelcastInstance(HazelcastInstance hazelcastInstance) {
		this.hazelcastInstance = hazelcastInstance;
	}
	
	public MethodExecutionCallable(String className, String version, 
			String methodName, Class<?>[] parameterTypes, Object[] arguments) {
		this.className = className;
		this.version = version;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
		this.arguments = arguments;
	}
	
	@Override
	public MethodExecutionResult call() throws Exception {
		ServiceRepository serviceRepository = ServiceRepository.getServiceRepositoryForUuid(
				hazelcastInstance.getCluster().getLocalMember().getUuid());
		
		if (serviceRepository == null) {
			throw new RuntimeException("ServiceRepository not found");
		}
		
		ServiceExporter serviceExporter = serviceRepository.getServiceExporterFor(className, version);
		if (serviceExporter == null) {
			throw new RuntimeException("ServiceExporter not found");
		}
		
		MethodExecutionResult methodExecutionResult = new MethodExecutionResult();
		
		try {
			Object result = serviceExporter.getHazelcastInvokerServiceExporter().invoke(
					methodName, parameterTypes, arguments);
			methodExecutionResult.setResult(result);
		} catch (InvocationTargetException e) {
			// Only the service method's own exception goes into the result, where the proxy
			// factory rethrows it; every other failure propagates out of call().
			methodExecutionResult.setThrowable(e.getCause());
		}
		
		return methodExecutionResult;
	}

}
