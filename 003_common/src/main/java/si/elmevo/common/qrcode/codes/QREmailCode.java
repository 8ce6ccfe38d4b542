/*
 * Wraps an e-mail address as mailto: text; parsing requires that prefix and keeps everything after
 * it as the address.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QREmailCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = 7849213953936964459L;
	private String email;
	
	public QREmailCode() {
		super();
	}

	public QREmailCode(String email) {
		super();
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCodeText() {
		return "mailto:" + email;
	}
	
	public QRCodeType getType() {
		return QRCodeType.EMAIL;
	}

	/**
	 * Everything after mailto:, including any query part, becomes the address. Text without the
	 * prefix fails with the unchanged prefix error, and other failures such as null text are
	 * wrapped.
	 */
	@Override
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("mailto:"))
				throw new QRCodeException("Not a email QR code!");
			email = text.substring("mailto:".length(), text.length());
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QREmailCode [email=" + email + "]";
	}

}
