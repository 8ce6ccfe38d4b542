/*
 * Collects named query parameter values while query text is being built, and later binds them all
 * to a Hibernate query. Each addParam call stores its value under the next key (param1, param2,
 * ...) and returns the placeholder text to splice into the query. Collections and arrays get their
 * placeholder in parentheses, so it can follow in or not in. bindParams then sets every stored
 * value with a Hibernate type chosen from the value's runtime class.
 */
package si.elmevo.common.dl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.query.Query;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.BigIntegerType;
import org.hibernate.type.BooleanType;
import org.hibernate.type.ByteType;
import org.hibernate.type.CalendarType;
import org.hibernate.type.CharacterType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.FloatType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.ShortType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamsBinder {
	private static final Logger LOGGER = LoggerFactory.getLogger(ParamsBinder.class);
	/**
	 * num is the next key suffix; it starts at 1 and is never reset, so keys stay unique for the
	 * binder's life, and the LinkedHashMap binds them in the order they were added.
	 */
	private int num;
	private Map<String, Object> values;

	public ParamsBinder() {
		num = 1;
		values = new LinkedHashMap<String, Object>();
	}

	/**
	 * Example on a fresh binder: addParam("x") stores param1 and returns ":param1", and a
	 * following addParam(5) stores param2 and returns ":param2". Being synchronized keeps the
	 * counter increment and the put together when one binder is shared.
	 */
	public synchronized String addParam(String value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Character value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Byte value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Short value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Integer value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Long value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(BigInteger value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Float value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}
	
	public synchronized String addParam(Double value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(BigDecimal value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Date value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Calendar value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	public synchronized String addParam(Boolean value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return ":" + key;
	}

	/**
	 * Returns "(:paramN)" rather than ":paramN", so the text after in forms a parenthesised list.
	 */
	public synchronized String addParam(@SuppressWarnings("rawtypes") Collection value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return "(:" + key + ")";
	}

	public synchronized String addParam(Object[] value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		return "(:" + key + ")";
	}

	/**
	 * Chooses the placeholder form by runtime type, so a collection or array passed as Object
	 * still gets parentheses; any other value, null included, gets a plain placeholder.
	 */
	public synchronized String addParam(Object value) {
		String key = "param" + String.valueOf(num++);
		values.put(key, value);
		if (value instanceof Collection) {
			return "(:" + key + ")";
		} else if (value instanceof Object[]) {
			return "(:" + key + ")";
		} else {
			return ":" + key;
		}
	}

	/**
	 * Every stored key is bound, so the query must contain every placeholder; the same values can
	 * be bound to more than one query, as find does for its count and list queries.
	 */
	public synchronized void bindParams(Query<?> query) {
		for (String key : values.keySet()) {
			Object data = values.get(key);
			LOGGER.trace("Setting param '{}' as '{}'", key, data);
			if (data instanceof String) {
				query.setParameter(key, data, StringType.INSTANCE);
			}
			if (data instanceof Character) {
				query.setParameter(key, data, CharacterType.INSTANCE);
			} else if (data instanceof Byte) {
				query.setParameter(key, data, ByteType.INSTANCE);
			} else if (data instanceof Short) {
				query.setParameter(key, data, ShortType.INSTANCE);
			} else if (data instanceof Integer) {
				query.setParameter(key, data, IntegerType.INSTANCE);
			} else if (data instanceof Long) {
				query.setParameter(key, data, LongType.INSTANCE);
			} else if (data instanceof BigInteger) {
				query.setParameter(key, data, BigIntegerType.INSTANCE);
			} else if (data instanceof Float) {
				query.setParameter(key, data, FloatType.INSTANCE);
			} else if (data instanceof Double) {
				query.setParameter(key, data, DoubleType.INSTANCE);
			} else if (data instanceof BigDecimal) {
				query.setParameter(key, data, BigDecimalType.INSTANCE);
			} else if (data instanceof Date) {
				// Any java.util.Date, its SQL subclasses included, is bound as a timestamp, so the
				// time of day is kept.
				query.setParameter(key, data, TimestampType.INSTANCE);
			} else if (data instanceof Calendar) {
				query.setParameter(key, data, CalendarType.INSTANCE);
			} else if (data instanceof Boolean) {
				query.setParameter(key, data, BooleanType.INSTANCE);
			} else if (data instanceof Collection) {
				// Collections and arrays are bound with setParameterList, so each element becomes
				// its own value inside the parentheses.
				query.setParameterList(key, (Collection) data);
			} else if (data instanceof Object[]) {
				query.setParameterList(key, (Object[]) data);
			} else {
				// Values of other types, and null, which matches no instanceof check, fall to the
				// untyped setParameter, leaving the type to Hibernate.
				query.setParameter(key, data);
			}
		}
	}
}
