/*
 * Unchecked exception that FileByteBlock throws around IOExceptions, so its ByteBlock methods need
 * not declare checked exceptions.
 */
package si.elmevo.common.bytes;

public class FileByteBlockException extends RuntimeException {
	private static final long serialVersionUID = 7249428463423544152L;

	public FileByteBlockException() {
	}

	public FileByteBlockException(String message) {
		super(message);
	}

	public FileByteBlockException(String message, Throwable cause) {
		super(message, cause);
	}

	public FileByteBlockException(Throwable cause) {
		super(cause);
	}

}
