/*
 * Drives one parser through "  key = 'quoted value' ; next" in a fixed order of calls. It reads
 * the key up to whitespace or '=', skips the separators, and reads the quoted text without its
 * quotes. It then moves past the semicolon, reads the last word and checks that the input is used
 * up.
 */
package si.elmevo.common.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextParserTest {

	@Test
	void readsKeyQuotedValueAndNext() {
		TextParser parser = new TextParser("  key = 'quoted value' ; next");
		parser.readNextChar();
		parser.skipWhiteSpaces();
		assertEquals("key", parser.readUntilNotMatches(new RegexCharacterCheck("[\\s=]")));
		parser.skipCharacters(new GivenCharacterCheck(" ="));
		assertEquals("quoted value", parser.readQuote());
		parser.skipUntilCharacter(';');
		parser.readNextChar();
		parser.skipWhiteSpaces();
		assertEquals("next", parser.readUntilWhitespace());
		assertTrue(parser.isEndReached());
	}
}
