/*
 * Checks PasscodeGenerator against fixed counter values, then checks that the code for the current
 * 30-second step verifies and that a code with one digit changed does not, and that a key string
 * that is not Base32 is rejected when the generator is built.
 */
package si.elmevo.common.googleauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasscodeGeneratorTest {

	@Test
	void acceptsTheCurrentCodeAndRefusesAWrongOne() throws Exception {
		// Base32 of "12345678901234567890", the key of the RFC 4226 test values
		PasscodeGenerator generator = new PasscodeGenerator("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ");
		assertEquals("755224", generator.generateResponseCode(0));
		assertEquals("287082", generator.generateResponseCode(1));

		// The counter is Unix time in milliseconds divided by 30 000, one step every 30 seconds.
		String current = generator.generateResponseCode(System.currentTimeMillis() / 30000);
		assertTrue(generator.verifyTimeoutCode(current, 1, 1));
		// Raises the first digit by one modulo 10, so '9' becomes '0', and wrong always differs
		// from current in exactly one place.
		String wrong = (char) ('0' + (current.charAt(0) - '0' + 1) % 10) + current.substring(1);
		assertFalse(generator.verifyTimeoutCode(wrong, 1, 1));

		assertThrows(DecodingException.class, () -> new PasscodeGenerator("not base32!"));
	}
}
