/*
 * Runs a call that arrives as a method name, parameter types and arguments against the exported
 * service, first passing it to ServiceExporter.checkExported, then wrapping it as a
 * RemoteInvocation for the inherited Spring invoker.
 */
package si.elmevo.common.remoting.hazelcast;

import java.lang.reflect.InvocationTargetException;

import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationBasedExporter;

/**
 * Hazelcast service invoker
 * Similar to {@link org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter HttpInvokerServiceExporter}
 */
public class HazelcastInvokerServiceExporter extends RemoteInvocationBasedExporter {

	public Object invoke(String methodName, Class<?>[] parameterTypes, Object[] arguments) throws 
		NoSuchMethodException, IllegalAccessException, InvocationTargetException {		
		// Runs before the RemoteInvocation is built, so anything it throws stops the call before
		// the service is reached.
		si.elmevo.common.remoting.ServiceExporter.checkExported(getServiceInterface(), methodName, parameterTypes);
		RemoteInvocation remoteInvocation = new RemoteInvocation(methodName, parameterTypes, arguments);
		return super.invoke(remoteInvocation, getService());
	}
	
}
