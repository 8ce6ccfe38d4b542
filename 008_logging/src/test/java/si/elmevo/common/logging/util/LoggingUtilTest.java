/*
 * Checks the text each LoggingUtil helper produces. Byte arrays are shown only by length,
 * passwords are masked, and objects by class name and hash code instead of their toString. Dates
 * carry milliseconds and a zone offset, a null argument gives "null", and a stack trace becomes
 * text.
 */
package si.elmevo.common.logging.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LoggingUtilTest {

	@Test
	void helpersGiveTheirDocumentedText() {
		assertEquals("byte [length=3]", LoggingUtil.debugBytes(new byte[3]));
		// Even an empty password gives five asterisks, so the mask does not reveal the length.
		assertEquals("*****", LoggingUtil.debugPassword(""));
		Object object = new Object() {
			@Override
			public String toString() {
				return "hidden";
			}
		};
		// The overridden toString returning "hidden" is bypassed; the expected text uses the class
		// name and the inherited hashCode.
		assertEquals(object.getClass().getName() + "@" + object.hashCode(), LoggingUtil.debugObject(object));
		Date date = new Date(1580475909123L);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Only the seconds and milliseconds are pinned, because the date and hour depend on the
		// local time zone.
		assertTrue(LoggingUtil.debugCalendar(date).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:09\\.123 [+-]\\d{4}"));
		assertEquals(LoggingUtil.debugCalendar(date), LoggingUtil.debugCalendar(calendar));
		for (String text : new String[] { LoggingUtil.debugBytes(null), LoggingUtil.debugPassword(null),
				LoggingUtil.debugObject(null), LoggingUtil.debugCalendar((Date) null), LoggingUtil.debugCalendar((Calendar) null) }) {
			assertEquals("null", text);
		}
		String trace = LoggingUtil.getStackTrace(new IllegalStateException("broken"));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: broken"));
		assertTrue(trace.contains("at " + getClass().getName() + ".helpersGiveTheirDocumentedText"));
	}
}
