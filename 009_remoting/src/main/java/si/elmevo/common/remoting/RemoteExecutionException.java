/*
 * Unchecked exception for remoting failures, carried back to callers inside results.
 */
package si.elmevo.common.remoting;

public class RemoteExecutionException extends RuntimeException {

	private static final long serialVersionUID = 8634946799132572501L;

	public RemoteExecutionException(String message) {
		super(message);
	}

}
