/*
 * Accumulates an equality verdict across pairs of field values for use in equals: callers chain
 * addValue for each field and read calculateEquals. The flag starts true, and once any pair
 * differs it stays false and later pairs are not examined, though the caller still evaluates their
 * arguments. The overload is chosen from the static argument types, so a list held in an Object
 * variable goes through Objects.equals rather than the element-by-element Collection path.
 */
package si.elmevo.common.objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class ObjectEquals {

	/**
	 * Starts true, so a chain with no addValue calls reports equal.
	 */
	private boolean equals = true;

	public ObjectEquals addValue(boolean value1, boolean value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(boolean[] value1, boolean[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(byte value1, byte value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(byte[] value1, byte[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(short value1, short value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(short[] value1, short[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(int value1, int value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(int[] value1, int[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(long value1, long value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(long[] value1, long[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(float value1, float value2) {
		if (equals) {
			// Primitive == means NaN never equals itself and 0.0 equals -0.0, whereas the float[]
			// and double[] overloads, through Arrays.equals, treat NaN as equal to NaN.
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(float[] value1, float[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(double value1, double value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(double[] value1, double[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(char value1, char value2) {
		if (equals) {
			equals = (value1 == value2);
		}
		return this;
	}

	public ObjectEquals addValue(char[] value1, char[] value2) {
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(Object value1, Object value2) {
		if (equals) {
			equals = Objects.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(Object[] value1, Object[] value2) {
		// Arrays.equals compares elements with equals one level deep, so nested arrays inside are
		// matched by reference.
		if (equals) {
			equals = Arrays.equals(value1, value2);
		}
		return this;
	}

	public ObjectEquals addValue(Collection<?> value1, Collection<?> value2) {
		if (equals) {
			// The same reference, including both null, counts as equal without iterating.
			if (value1 == value2) {
				return this;
			}
			if (value1 == null || value2 == null) {
				equals = false;
				return this;
			}
			if (value1.size() != value2.size()) {
				equals = false;
				return this;
			}
			Iterator<?> i1 = value1.iterator();
			Iterator<?> i2 = value2.iterator();
			// Elements are matched in iteration order, so the check is order-sensitive even for
			// sets; equal sizes mean i2 has an element whenever i1 does.
			while (i1.hasNext()) {
				if (!Objects.equals(i1.next(), i2.next())) {
					equals = false;
					return this;
				}
			}
		}
		return this;
	}

	public ObjectEquals addValue(Map<?, ?> value1, Map<?, ?> value2) {
		if (equals) {
			if (value1 == value2) {
				return this;
			}
			if (value1 == null || value2 == null) {
				equals = false;
				return this;
			}
			if (value1.size() != value2.size()) {
				equals = false;
				return this;
			}
			// With sizes equal, checking each key of value1 against value2 covers both maps; a key
			// mapped to null in value1 also matches a key absent from value2, because get returns
			// null for both.
			for (Map.Entry<?, ?> entry : value1.entrySet()) {
				if (!Objects.equals(entry.getValue(), value2.get(entry.getKey()))) {
					equals = false;
					return this;
				}
			}
		}
		return this;
	}

	public boolean calculateEquals() {
		return equals;
	}

}
