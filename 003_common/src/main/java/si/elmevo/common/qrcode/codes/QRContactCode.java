/*
 * Holds contact details and converts them to and from MECARD text. getCodeText writes each
 * non-empty field as a KEY:value; pair in a fixed order and ends with an extra semicolon.
 * parseCode splits on semicolons and assigns fields by key. Parsing overwrites only the fields
 * whose keys appear, so other fields keep their earlier values.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRContactCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = 5900025005862943178L;
	private String name;
	private String phone;
	private String email;
	private String address;
	private String webPage;
	private String memo;
	
	public QRContactCode() {
		super();
	}

	public QRContactCode(String name, String phone, String email, String address, String webPage, String memo) {
		super();
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.address = address;
		this.webPage = webPage;
		this.memo = memo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getWebPage() {
		return webPage;
	}

	public void setWebPage(String webPage) {
		this.webPage = webPage;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
	
	public QRCodeType getType() {
		return QRCodeType.CONTACT;
	}

	/**
	 * Example: name A and phone 1, with the other fields null, give MECARD:N:A;TEL:1;; because
	 * null and empty fields are skipped and the closing semicolon doubles the last one.
	 */
	public String getCodeText() {
		StringBuilder text = new StringBuilder();
		text.append("MECARD:");
		if (name != null && !name.isEmpty()) {
			text.append("N:");
			text.append(name);
			text.append(";");
		}
		if (phone != null && !phone.isEmpty()) {
			text.append("TEL:");
			text.append(phone);
			text.append(";");
		}
		if (webPage != null && !webPage.isEmpty()) {
			text.append("URL:");
			text.append(webPage);
			text.append(";");
		}
		if (email != null && !email.isEmpty()) {
			text.append("EMAIL:");
			text.append(email);
			text.append(";");
		}
		if (address != null && !address.isEmpty()) {
			text.append("ADR:");
			text.append(address);
			text.append(";");
		}
		if (memo != null && !memo.isEmpty()) {
			text.append("NOTE:");
			text.append(memo);
			text.append(";");
		}
		text.append(";");
		return text.toString();
	}

	/**
	 * The prefix error is rethrown unchanged. Any other failure, including null text, is wrapped
	 * in a QRCodeException with the cause attached.
	 */
	@Override
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("MECARD:"))
				throw new QRCodeException("Not a MECARD QR code!");
			text = text.substring("MECARD:".length(), text.length());
			// split drops the trailing empty strings produced by the closing ;; and parts with
			// unknown keys are ignored.
			String[] parts = text.split(";");
			for (String part : parts) {
				// Keys are matched case-sensitively, and a key repeated later in the text
				// overwrites the earlier value.
				if (part.startsWith("N:"))
					name = part.substring("N:".length(), part.length());
				else
				if (part.startsWith("TEL:"))
					phone = part.substring("TEL:".length(), part.length());
				else
				if (part.startsWith("URL:"))
					webPage = part.substring("URL:".length(), part.length());
				else
				if (part.startsWith("EMAIL:"))
					email = part.substring("EMAIL:".length(), part.length());
				else
				if (part.startsWith("ADR:"))
					address = part.substring("ADR:".length(), part.length());
				else
				if (part.startsWith("NOTE:"))
					memo = part.substring("NOTE:".length(), part.length());
			}
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRContactCode [name=" + name + ", phone=" + phone + ", email=" + email + ", address=" + address
				+ ", webPage=" + webPage + ", memo=" + memo + "]";
	}

}
