/*
 * Unchecked exception for failures in certificate generation, optionally carrying the underlying
 * cause for the stack trace.
 */
package si.elmevo.common.certificate;

public class CertificateGenerationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CertificateGenerationException(String message) {
		super(message);
	}

	public CertificateGenerationException(String message, Throwable cause) {
		super(message, cause);
	}

}
