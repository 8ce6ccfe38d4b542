/*
 * Carries one remote call as a Serializable object: the service name, method name, parameter types
 * and arguments. Each instance gets a random UUID id when it is created. The id has no setter, so
 * it keeps its value through serialization and can tie a result to its call.
 */
package si.elmevo.common.remoting;

import java.io.Serializable;
import java.util.UUID;

public class RemoteMethodInvocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = UUID.randomUUID().toString();
	private String serviceName;
	private String methodName;
	/**
	 * The parameter types together with the method name select one overload.
	 */
	private Class<?>[] parameterTypes;
	private Object[] arguments;

	public String getId() {
		return id;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(Class<?>[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

}
