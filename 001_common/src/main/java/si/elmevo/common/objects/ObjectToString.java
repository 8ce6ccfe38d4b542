/*
 * Builds a one-line text form of an object for use in toString, such as Item{id=7, name='abc',
 * tags=2 items}. The constructor writes the simple class name and opening brace. Each add call
 * appends one name=value pair, preceded by a comma separator except the first. generateString
 * closes the brace and returns the text. Overloads are picked from static types, so a field typed
 * Object goes through String.valueOf even if it holds a list, and a short value widens to the int
 * overload. Variants named Length, Password or ObjectHash print a summary instead of the contents.
 */
package si.elmevo.common.objects;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.MapUtil;

public class ObjectToString {

	/**
	 * Millisecond precision plus a numeric zone offset such as +0100, shared by the Calendar, Date
	 * and Instant variants.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

	/**
	 * Holds the whole text and is never reset, so one instance produces one string.
	 */
	private StringBuilder builder = new StringBuilder();
	/**
	 * True until the first pair is written; every append method checks and clears it so ", " goes
	 * only between pairs.
	 */
	private boolean firstProperty = true;

	public ObjectToString(Class<?> clazz) {
		// getSimpleName is empty for anonymous classes, so their output starts directly with the
		// brace.
		builder.append(clazz.getSimpleName());
		builder.append("{");
	}

	public ObjectToString addSuperToString(String value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		// The parent's text is labelled toString() and appended as given, without quotes.
		builder.append("toString()");
		builder.append("=");
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, boolean value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, boolean[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// Arrays.toString yields "null" for a null array and a bracketed list such as [true,
		// false] otherwise.
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, boolean[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// Prints only the size, e.g. flags=3 items, or null; contents are never shown.
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, byte value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// Byte values print as signed decimals, e.g. -1 rather than 255.
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, byte[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, byte[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, int value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, int[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, int[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, long value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, long[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, long[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, float value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// Float and double use Java's default text, e.g. 1.0E10 for large values.
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, float[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, float[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, double value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, double[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, double[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, char value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// StringBuilder.append(char) writes the character itself, unquoted, not its numeric code.
		builder.append(value);
		return this;
	}

	public ObjectToString addProperty(String propertyName, char[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, char[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, Object value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// Strings and other CharSequences are wrapped in single quotes, so empty text shows as '';
		// quotes inside the text are not escaped.
		if (value instanceof CharSequence) {
			builder.append("'");
			builder.append(String.valueOf(value));
			builder.append("'");
		} else {
			// String.valueOf prints "null" for null, so no separate null branch is needed.
			builder.append(String.valueOf(value));
		}
		return this;
	}

	public ObjectToString addProperty(String propertyName, Object[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// Elements use String.valueOf, so nested arrays show their default type@hash form rather
		// than their contents.
		builder.append(Arrays.toString(value));
		return this;
	}

	public ObjectToString addProperty(String propertyName, List<?> value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		// List and Set go to different CollectionUtil helpers; a Collection statically typed as
		// neither falls to the Object overload.
		builder.append(CollectionUtil.toListString(value));
		return this;
	}

	public ObjectToString addProperty(String propertyName, Set<?> value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(CollectionUtil.toCollectionString(value));
		return this;
	}

	public ObjectToString addProperty(String propertyName, Map<?, ?> value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		builder.append(MapUtil.toMapString(value));
		return this;
	}

	public ObjectToString addPropertyCalendar(String propertyName, Calendar calendar) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (calendar == null) {
			builder.append("null");
		} else {
			// A new SimpleDateFormat per call means no formatter instance is shared between
			// threads. getTime drops the Calendar's own time zone, so the text uses the JVM
			// default zone.
			builder.append(new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime()));
		}
		return this;
	}

	public ObjectToString addPropertyDate(String propertyName, Date date) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (date == null) {
			builder.append("null");
		} else {
			builder.append(new SimpleDateFormat(DATE_FORMAT).format(date));
		}
		return this;
	}

	public ObjectToString addPropertyInstant(String propertyName, Instant instant) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (instant == null) {
			builder.append("null");
		} else {
			// Date.from cuts the Instant to millisecond precision and throws
			// IllegalArgumentException for instants outside Date's range.
			builder.append(new SimpleDateFormat(DATE_FORMAT).format(Date.from(instant)));
		}
		return this;
	}

	public ObjectToString addPropertyPassword(String propertyName, String password) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (password == null) {
			builder.append("null");
		} else {
			// A fixed five-asterisk mask hides both content and length; only null versus non-null
			// shows.
			builder.append("*****");
		}
		return this;
	}

	public ObjectToString addPropertyObjectHash(String propertyName, Object obj) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (obj == null) {
			builder.append("null");
		} else {
			// Prints the fully qualified class name and hashCode in decimal, without calling the
			// object's own toString.
			builder.append(obj.getClass().getName());
			builder.append("@");
			builder.append(obj.hashCode());
		}
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, Object[] value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.length);
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, Collection<?> value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			// Collection and Map variants report size(), e.g. items=0 items for an empty one.
			builder.append(value.size());
			builder.append(" items");
		}
		return this;
	}

	public ObjectToString addPropertyLength(String propertyName, Map<?, ?> value) {
		if (firstProperty) {
			firstProperty = false;
		} else {
			builder.append(", ");
		}
		builder.append(propertyName);
		builder.append("=");
		if (value == null) {
			builder.append("null");
		} else {
			builder.append(value.size());
			builder.append(" items");
		}
		return this;
	}

	public String generateString() {
		// Appends the closing brace on every call, so a second call adds another brace; call it
		// once, after all properties.
		builder.append("}");
		return builder.toString();
	}

}
