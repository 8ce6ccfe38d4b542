package si.elmevo.common.remoting;

/** The service the remoting tests export and call. */
public interface Greeter {

	String greet(String name);

	/**
	 * The test implementation always throws, so remote calls can check the exception crosses over.
	 */
	String fail(String reason);

}
