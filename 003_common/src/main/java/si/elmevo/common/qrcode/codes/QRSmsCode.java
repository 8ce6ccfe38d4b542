/*
 * Holds a recipient and a message as smsto:recipient:message text. The first colon after the
 * prefix separates the two, so the message may itself contain colons.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRSmsCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = -942697625522340285L;
	private String recipient;
	private String message;
	
	public QRSmsCode() {
		super();
	}

	public QRSmsCode(String recipient, String message) {
		super();
		this.recipient = recipient;
		this.message = message;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCodeText() {
		return "smsto:" + recipient + ":" + message;
	}

	public QRCodeType getType() {
		return QRCodeType.SMS;
	}

	/**
	 * Example: smsto:123:hi:there gives recipient 123 and message hi:there. Without a colon,
	 * indexOf returns -1, substring throws, and the failure is wrapped in QRCodeException; the
	 * prefix error is rethrown as is.
	 */
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("smsto:"))
				throw new QRCodeException("Not a SMS QR code!");
			text = text.substring("smsto:".length(), text.length());
			int n = text.indexOf(':');
			recipient = text.substring(0, n);
			message = text.substring(n + 1, text.length());
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRSmsCode [recipient=" + recipient + ", message=" + message + "]";
	}

}
