/*
 * Carries the outcome of a remote call: the returned value or the thrown exception. Unlike in
 * RemoteMethodInvocation, the id is not generated here; the caller must set it.
 */
package si.elmevo.common.remoting;

import java.io.Serializable;

public class RemoteMethodInvocationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Object result;
	private Throwable exception;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

}
