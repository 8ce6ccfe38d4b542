/*
 * Checked exception for network send and receive failures, with an optional cause.
 */
package si.elmevo.common.network;

public class NetworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public NetworkException(String message) {
		super(message);
	}

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
