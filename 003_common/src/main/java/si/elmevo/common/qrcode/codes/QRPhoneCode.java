/*
 * Wraps a phone number as tel: text and recovers it by stripping that prefix.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRPhoneCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = -6931452084313018647L;
	private String phone;
	
	public QRPhoneCode() {
		super();
	}

	public QRPhoneCode(String phone) {
		super();
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getCodeText() {
		return "tel:" + phone;
	}

	public QRCodeType getType() {
		return QRCodeType.PHONE;
	}

	/**
	 * Keeps everything after tel: verbatim, with no validation. Text lacking the prefix throws the
	 * prefix error unchanged, while other failures such as null text are wrapped in
	 * QRCodeException.
	 */
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("tel:"))
				throw new QRCodeException("Not a phone QR code!");
			phone = text.substring("tel:".length(), text.length());
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRPhoneCode [phone=" + phone + "]";
	}

}
