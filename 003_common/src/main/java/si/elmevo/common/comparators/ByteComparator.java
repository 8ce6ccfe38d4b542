package si.elmevo.common.comparators;

import java.util.Comparator;

/**
 * 
 * Byte comparator where either descending or ascending ordering can be done.
 *
 */
public class ByteComparator implements Comparator<Byte> {

	private boolean descending = false;
	
	/**
	 * Init comparator to do ascending ordering
	 */
	public ByteComparator() {
		super();
	}
	/**
	 * Init comparator where ordering must be done on descending value
	 * @param descending if true than comparator does descending ordering, otherwise ascending.
	 */
	public ByteComparator(boolean descending) {
		super();
		this.descending = descending;
	}
	/**
	 * Null values throw NullPointerException.
	 */
	@Override
	public int compare(Byte o1, Byte o2) {
		int n = o1.compareTo(o2);
		if (descending) {
			// Negating is safe here because compareTo returns small values, never
			// Integer.MIN_VALUE.
			n = -n;
		}
		return n;
	}

}
