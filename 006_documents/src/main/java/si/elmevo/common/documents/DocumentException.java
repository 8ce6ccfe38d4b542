package si.elmevo.common.documents;

/**
 * Failure while building a document; unchecked, wraps the library error that caused it.
 */
public class DocumentException extends RuntimeException {

	private static final long serialVersionUID = 4021783371645712382L;

	/**
	 * The cause is kept as given, so callers can inspect the library error through getCause.
	 */
	public DocumentException(String message, Throwable cause) {
		super(message, cause);
	}

}
