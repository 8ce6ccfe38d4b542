package si.elmevo.common.remoting.hazelcast;

import java.io.Serializable;

/**
 * Result of a MethodExecutionCallable: the method's result or the throwable it threw.
 */
public class MethodExecutionResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Both values travel by Java serialization, so the result and throwable must themselves be
	 * serializable.
	 */
	private Object result;
	private Throwable throwable;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

}
