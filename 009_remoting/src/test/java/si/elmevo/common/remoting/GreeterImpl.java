/*
 * Greeter used as the exported service in the tests. greet prefixes the name with "Hello ", and
 * fail always throws IllegalStateException with the given reason.
 */
package si.elmevo.common.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class GreeterImpl implements Greeter {

	@Override
	public String greet(String name) {
		return "Hello " + name;
	}

	@Override
	public String fail(String reason) {
		throw new IllegalStateException(reason);
	}

	/** A remote Greeter answers, and the service's own exception reaches the caller. */
	public static void assertRemote(Greeter greeter, String name) {
		assertEquals("Hello " + name, greeter.greet(name));
		// Checks both the exception type and its message, so a proxy that wraps the exception or
		// loses its text fails.
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> greeter.fail("no " + name));
		assertEquals("no " + name, e.getMessage());
	}

}
