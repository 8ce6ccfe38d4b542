package si.elmevo.common.comparators;

import java.util.Comparator;

/**
 * 
 * Long comparator where either descending or ascending ordering can be done.
 *
 */
public class LongComparator implements Comparator<Long> {

	private boolean descending = false;
	
	/**
	 * Init comparator to do ascending ordering
	 */
	public LongComparator() {
		super();
	}
	/**
	 * Init comparator where ordering must be done on descending value
	 * @param descending if true than comparator does descending ordering, otherwise ascending.
	 */
	public LongComparator(boolean descending) {
		super();
		this.descending = descending;
	}
	/**
	 * Null values throw NullPointerException.
	 */
	@Override
	public int compare(Long o1, Long o2) {
		int n = o1.compareTo(o2);
		if (descending) {
			// Negating is safe because Long.compareTo returns only -1, 0 or 1.
			n = -n;
		}
		return n;
	}

}
