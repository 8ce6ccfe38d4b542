/*
 * Server-side wrapper around Spring's RemoteInvocationBasedExporter. It gives each exported
 * service a name, which the request handlers use as a lookup key, and calls a method on the target
 * by name and parameter types after checking that the method belongs to the exported interface.
 */
package si.elmevo.common.remoting;

import java.lang.reflect.InvocationTargetException;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;
import org.springframework.util.ClassUtils;

public class ServiceExporter extends RemoteInvocationBasedExporter {

	private String serviceName;

	public ServiceExporter() {
		super();
	}

	public ServiceExporter(String serviceName) {
		super();
		this.serviceName = serviceName;
	}

	public ServiceExporter(String serviceName, Object service, Class<?> serviceInterface) {
		super();
		this.serviceName = serviceName;
		setService(service);
		setServiceInterface(serviceInterface);
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * The check runs first, so a method outside the interface fails with NoSuchMethodException
	 * before it reaches the target; an exception from the target arrives as
	 * InvocationTargetException. For example, with interface Foo declaring bar(String),
	 * invoke("bar", {String.class}, {"x"}) calls bar on the service, while invoke("baz", ...)
	 * throws.
	 */
	public Object invoke(String methodName, Class<?>[] parameterTypes, Object[] argumentValues)
			throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		checkExported(getServiceInterface(), methodName, parameterTypes);
		RemoteInvocation remoteInvocation = new RemoteInvocation(methodName, parameterTypes, argumentValues);
		return super.invoke(remoteInvocation, getService());
	}

	/**
	 * Throws NoSuchMethodException for a method outside the exported interface; Object's methods
	 * pass, since the client proxy forwards toString. No interface set means no check.
	 */
	public static void checkExported(Class<?> serviceInterface, String methodName, Class<?>[] parameterTypes) throws NoSuchMethodException {
		// getMethod also finds public methods inherited from superinterfaces; its return value is
		// discarded, and only the exception it may throw matters.
		if (serviceInterface != null && ClassUtils.getMethodIfAvailable(Object.class, methodName, parameterTypes) == null) {
			serviceInterface.getMethod(methodName, parameterTypes);
		}
	}

}
