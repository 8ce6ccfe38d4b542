/*
 * Turns values into short, null-tolerant strings for log messages, masking passwords and reducing
 * byte arrays to their length; the methods share no state.
 */
package si.elmevo.common.logging.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Various utility methods used for logging.
 */
public final class LoggingUtil {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
	
	private LoggingUtil () {
	}
	
	public static String debugCalendar (Date date) {
		if (date == null) {
			return "null";
		}

		// A new formatter per call is needed because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static String debugCalendar (Calendar calendar) {
		if (calendar == null) {
			return "null";
		}

		// The Calendar's own time zone is dropped; the JVM default zone is used.
		return new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime());
	}
	
	public static String debugBytes (byte[] data) {
		if (data == null) {
			return "null";
		}
		
		// Only the size is logged: 16 bytes gives "byte [length=16]".
		StringBuilder text = new StringBuilder();
		text.append("byte [length=");
		text.append(data.length);
		text.append("]");
		return text.toString();
	}
	
	public static String debugPassword (String password) {
		if (password == null) {
			return "null";
		}

		// The fixed mask does not reveal the password's length.
		return "*****";
	}
	
	public static String debugObject (Object obj) {
		if (obj == null) {
			return "null";
		}
		
		// The hash code is printed in decimal, unlike Object.toString's hex.
		return obj.getClass().getName() + "@" + obj.hashCode();
	}
	
	/**
	 * A null argument throws NullPointerException.
	 */
	public static String getStackTrace (Throwable e) {
		StringWriter buffer = new StringWriter();
		e.printStackTrace(new PrintWriter(buffer));
		return buffer.getBuffer().toString();
	}
}
