package si.elmevo.common.remoting.distributed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Service info that holds service, interface and fail timeout handling information
 */
public class ServiceInfo {

	private Class<?> serviceInterface;
	private Object service;
	private long[] failTimeouts;
	
	private long nextAttemptTime = 0;
	private long firstFailureTime = 0;
	
	public ServiceInfo(Class<?> serviceInterface, Object service, long[] failTimeouts) {
		this.serviceInterface = serviceInterface;
		this.service = service;
		this.failTimeouts = failTimeouts;
	}
	
	/**
	 * Get next attempt time (in miliseconds)
	 * @return 0 if it is ok to invoke methods, positive value is nextAttemptTime in miliseconds,
	 * value should be checked against System.currentTimeMillis() value
	 */
	public long getNextAttemptTime() {
		return nextAttemptTime;
	}
	
	/**
	 * Reset failure times
	 */
	public synchronized void resetFailAttempts() {
		this.nextAttemptTime = 0;
		this.firstFailureTime = 0;
	}
	
	/**
	 * Add single failure time. Value obtaind by getNextAttemptTime is modified
	 */
	public synchronized void addAttemptFailure() {
		long currentTime = System.currentTimeMillis();
		// The failure window starts at the first failure after a reset and stays in place across
		// later failures.
		if (firstFailureTime == 0) {
			firstFailureTime = currentTime;
		}
		// The last timeout is the default when the time since the first failure is longer than the
		// sum of all timeouts.
		long failTimeout = failTimeouts[failTimeouts.length - 1];
		long lastAttemptDiff = currentTime - firstFailureTime;
		// Each timeout covers its own stretch of time after the first failure. With {1000, 5000},
		// a failure 3000 ms in gives 3000-1000=2000 <= 5000, so the wait is 5000 ms; at 7000 ms in
		// the last value, 5000, is used.
		for (int j = 0; j < failTimeouts.length; j++) {
			if (lastAttemptDiff <= failTimeouts[j]) {
				failTimeout = failTimeouts[j];
				break;
			}
			lastAttemptDiff -= failTimeouts[j];
		}
		this.nextAttemptTime = currentTime + failTimeout;
	}
	
	/**
	 * Get service object of this service info
	 * @return service object
	 */
	public Object getService() {
		return service;
	}
	
	/**
	 * Execute method on service
	 * @param targetMethod
	 * @param args
	 * @return
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 * @throws NoSuchMethodException
	 */
	public Object execute(Method targetMethod, Object[] args) throws 
		IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		// The method is looked up again on the service interface by name and parameter types, so
		// the invocation does not depend on the proxy's Method object.
		Method method = serviceInterface.getMethod(targetMethod.getName(), targetMethod.getParameterTypes());
		return method.invoke(service, args);
	}
	
}
