/*
 * Fallback payload whose code text is the raw string itself, with no prefix.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRTextCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = 2085881967131967749L;
	private String text;
	
	public QRTextCode() {
		super();
	}

	public QRTextCode(String text) {
		super();
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCodeText() {
		return text;
	}

	public QRCodeType getType() {
		return QRCodeType.TEXT;
	}

	/**
	 * Accepts any text, including null, without checks, and never throws.
	 */
	public void parseCode(String text) throws QRCodeException {
		this.text = text;
	}

	@Override
	public String toString() {
		return "QRTextCode [text=" + text + "]";
	}

}
