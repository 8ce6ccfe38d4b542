package si.elmevo.common.service;

/**
 * Used with {@link ServiceWrapper} to generate application exception from given
 * <code>Throwable</code>.
 */
public interface ExceptionGenerator {

	/**
	 * Generates application exception, instance of <code>Exception</code> or
	 * <code>RuntimeException</code> class, from <code>Throwable</code> provided
	 * as parameter.<br>
	 * <br>
	 * Returned error should be treated as generate error and rethrown in
	 * service wrapper.
	 * 
	 * @param error
	 *            Original error thrown from executed method.
	 * @return Generated exception from given error parameter.
	 */
	public Throwable generateException(Throwable error);

}
