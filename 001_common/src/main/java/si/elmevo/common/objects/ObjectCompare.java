/*
 * Builds a three-way comparison result field by field for compareTo or a Comparator. Callers chain
 * addValue pairs in priority order and read calculateCompare at the end. The first differing pair
 * fixes the result, and later pairs are ignored, so call order sets sort precedence.
 */
package si.elmevo.common.objects;

public class ObjectCompare {

	/**
	 * Set at construction and true by default; a null first argument then compares as -1 and a
	 * null second as 1, and false flips both signs.
	 */
	private boolean nullsFirst;
	private int compare = 0;

	public ObjectCompare() {
		nullsFirst = true;
	}

	public ObjectCompare(boolean nullsFirst) {
		this.nullsFirst = nullsFirst;
	}

	public <T>ObjectCompare addValue(byte value1, byte value2) {
		if (compare == 0) {
			compare = Byte.compare(value1, value2);
		}
		return this;
	}
	
	public <T>ObjectCompare addValue(short value1, short value2) {
		if (compare == 0) {
			compare = Short.compare(value1, value2);
		}
		return this;
	}

	public <T>ObjectCompare addValue(int value1, int value2) {
		if (compare == 0) {
			compare = Integer.compare(value1, value2);
		}
		return this;
	}

	public <T>ObjectCompare addValue(long value1, long value2) {
		if (compare == 0) {
			compare = Long.compare(value1, value2);
		}
		return this;
	}
	
	public <T>ObjectCompare addValue(float value1, float value2) {
		if (compare == 0) {
			// Float.compare orders NaN above every other value and -0.0 below 0.0, unlike the <
			// operator; Double.compare below behaves the same.
			compare = Float.compare(value1, value2);
		}
		return this;
	}
	
	public <T>ObjectCompare addValue(double value1, double value2) {
		if (compare == 0) {
			compare = Double.compare(value1, value2);
		}
		return this;
	}

	public <T>ObjectCompare addValue(char value1, char value2) {
		if (compare == 0) {
			compare = Character.compare(value1, value2);
		}
		return this;
	}
	
	public <T>ObjectCompare addValue(Comparable<T> value1, T value2) {
		if (compare == 0) {
			// Both null counts as equal and leaves compare at 0, so the next pair decides.
			if (value1 == null && value2 == null) {
				return this;
			}
			if (value1 == null) {
				compare = nullsFirst ? -1 : 1;
				return this;
			}
			if (value2 == null) {
				compare = nullsFirst ? 1 : -1;
				return this;
			}
			// The compareTo result is stored unchanged, not clamped to -1, 0 or 1.
			compare = value1.compareTo(value2);
		}
		return this;
	}
	
	public int calculateCompare() {
		return compare;
	}

}
