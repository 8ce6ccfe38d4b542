/*
 * Checks ConsoleArgumentParser with a flag -v and a required --file option (alias -f) that takes
 * one argument: values are keyed by the option's main name, leftover tokens become plain
 * arguments, and missing or unknown input is rejected.
 */
package si.elmevo.common.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConsoleArgumentParserTest {

	/**
	 * Arguments are name, aliases, required and argument count, as the assertions on "x.txt" and
	 * the missing-option message show.
	 */
	private final ConsoleArgumentParser parser = new ConsoleArgumentParser(new ConsoleOption("-v"),
			new ConsoleOption("--file", List.of("-f"), true, 1));

	@Test
	void parsesOptionsAndArguments() {
		ParseResult result = parser.parseAndValidate(new String[] { "-v", "--file", "x.txt", "a", "b" });
		assertTrue(result.getConsoleOptionValues().get("-v").getArguments().isEmpty());
		assertEquals(List.of("x.txt"), result.getConsoleOptionValues().get("--file").getArguments());
		assertEquals(List.of("a", "b"), result.getArguments());
	}

	@Test
	void missingRequiredOptionIsAnError() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> parser.parseAndValidate(new String[] { "-v", "a" }));
		assertEquals("Required option '--file' is missing", e.getMessage());
		// "-f" names the option but gives no value for its one argument, and "-x" is unknown;
		// validate reports both as false instead of throwing.
		assertFalse(parser.validate(new String[] { "-f" }));
		assertFalse(parser.validate(new String[] { "-x" }));
	}
}
