package si.elmevo.common.web.highcharts;

/**
 * Turns one index key into the text used as a category or slice name; equal texts from different
 * keys merge into one category.
 */
public interface IndexFormatter<T> {
	/**
	 * Converts the index data to highcharts index data
	 * 
	 * @param t index
	 * @return String as index
	 */
	String formatIndex(T t);
}
