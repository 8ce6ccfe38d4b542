/*
 * Unchecked exception for QR parsing and text-building failures, so callers need not catch or
 * declare it.
 */
package si.elmevo.common.qrcode;

public class QRCodeException extends RuntimeException {
	
	private static final long serialVersionUID = 8842599203217401551L;
	
	public QRCodeException() {
		super();
	}

	public QRCodeException(final String s) {
		super(s);
	}

	public QRCodeException(final Throwable t) {
		super(t);
	}

	public QRCodeException(final String s, final Throwable t) {
		super(s, t);
	}

}
