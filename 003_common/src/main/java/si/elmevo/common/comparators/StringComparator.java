package si.elmevo.common.comparators;

import java.util.Comparator;

/**
 * 
 * String comparator where either case sensitive or insensitive
 * and descending or ascending ordering can be done.
 *
 */
public class StringComparator implements Comparator<String> {

	private boolean descending = false;
	private boolean caseSensitive = true;
	
	/**
	 * Init comparator to do ascending ordering in case-sensitive mode
	 */
	public StringComparator() {
		super();
	}
	/**
	 * Init comparator where ordering must be done on descending value in case-sensitive mode
	 * @param descending if true than comparator does descending ordering, otherwise ascending.
	 */
	public StringComparator(boolean descending) {
		super();
		this.descending = descending;
	}
	/**
	 * Init comparator where ordering and comparing can be set by parameters
	 * @param descending if true than comparator does descending ordering, otherwise ascending.
	 * @param caseSensitive if true than comparator does ordering in case-sensitive mode
	 */
	public StringComparator(boolean descending, boolean caseSensitive) {
		super();
		this.descending = descending;
		this.caseSensitive = caseSensitive;
	}
	/**
	 * Null values throw NullPointerException. In insensitive mode, strings differing only in case
	 * compare as equal.
	 */
	@Override
	public int compare(String o1, String o2) {
		int n = 0;
		if (caseSensitive) {
			n = o1.compareTo(o2);
		} else {
			n = o1.compareToIgnoreCase(o2);
		}
		if (descending) {
			// String comparisons return a character or length difference, which is never
			// Integer.MIN_VALUE, so negating never overflows.
			n = -n;
		}
		return n;
	}

}
