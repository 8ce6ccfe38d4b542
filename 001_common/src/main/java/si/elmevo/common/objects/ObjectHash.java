/*
 * Folds field values into one int with the multiply-by-31-and-add scheme for use in hashCode.
 * Callers chain addValue in a fixed order and read calculateHash. Each call computes hash = 31 *
 * hash + h(value) from a start of 1, so the same values in another order usually give a different
 * result. Arithmetic wraps silently on overflow.
 */
package si.elmevo.common.objects;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ObjectHash {

	private static final int PRIME = 31;
	/**
	 * Starting at 1 rather than 0 means a leading field that hashes to 0 still changes the result:
	 * 31 * 1 + 0 = 31.
	 */
	private int hash = 1;

	public ObjectHash addValue(boolean value) {
		// Example: from 1, an int 2 gives 31 + 2 = 33, then true gives 33 * 31 + 1231 = 2254,
		// since Boolean.hashCode(true) is 1231.
		hash = (PRIME * hash) + Boolean.hashCode(value);
		return this;
	}

	public ObjectHash addValue(boolean[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(byte value) {
		hash = (PRIME * hash) + Byte.hashCode(value);
		return this;
	}

	public ObjectHash addValue(byte[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(short value) {
		hash = (PRIME * hash) + Short.hashCode(value);
		return this;
	}

	public ObjectHash addValue(short[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(int value) {
		hash = (PRIME * hash) + Integer.hashCode(value);
		return this;
	}

	public ObjectHash addValue(int[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(long value) {
		hash = (PRIME * hash) + Long.hashCode(value);
		return this;
	}

	public ObjectHash addValue(long[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(float value) {
		hash = (PRIME * hash) + Float.hashCode(value);
		return this;
	}

	public ObjectHash addValue(float[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(double value) {
		hash = (PRIME * hash) + Double.hashCode(value);
		return this;
	}

	public ObjectHash addValue(double[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(char value) {
		hash = (PRIME * hash) + Character.hashCode(value);
		return this;
	}

	public ObjectHash addValue(char[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(Object value) {
		// A null contributes 0, matching what Objects.hashCode would give.
		hash = (PRIME * hash) + (value == null ? 0 : value.hashCode());
		return this;
	}

	public ObjectHash addValue(Object[] value) {
		hash = (PRIME * hash) + Arrays.hashCode(value);
		return this;
	}

	public ObjectHash addValue(Collection<?> value) {
		if (value == null) {
			// A null collection only multiplies by 31, whereas an empty one leaves hash unchanged,
			// so the two hash differently.
			hash = (PRIME * hash);
			return this;
		}
		// Elements are folded one by one into the running hash rather than hashed as a nested
		// unit, so the result depends on iteration order.
		for (Object v : value) {
			hash = (PRIME * hash) + (v == null ? 0 : v.hashCode());
		}
		return this;
	}

	public ObjectHash addValue(Map<?, ?> value) {
		if (value == null) {
			hash = (PRIME * hash);
			return this;
		}
		// Key and value are each folded in as two steps, so the result depends on the map's entry
		// iteration order.
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			hash = (PRIME * hash) + (entry.getKey() == null ? 0 : entry.getKey().hashCode());
			hash = (PRIME * hash) + (entry.getValue() == null ? 0 : entry.getValue().hashCode());
		}
		return this;
	}

	public int calculateHash() {
		return hash;
	}

}
