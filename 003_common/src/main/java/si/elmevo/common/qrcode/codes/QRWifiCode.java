/*
 * Holds a network name, a security kind and a password as WIFI: text. The int constants select the
 * security kind. getCodeText writes the S, T and optional P fields and ends with a doubled
 * semicolon, and parseCode reads them back by key, leaving fields whose keys are absent unchanged.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRWifiCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = -8948739435526112563L;
	/**
	 * Security kinds for wifiType; any value other than WEP or WPA, including the default 0, is
	 * written as nopass.
	 */
	public static final int WEP = 1;
	public static final int WPA = 2;
	public static final int UNENCRYPTED = 3;
	private String ssid;
	private int wifiType;
	private String password;
	
	public QRWifiCode() {
		super();
	}

	public QRWifiCode(String ssid, int wifiType, String password) {
		super();
		this.ssid = ssid;
		this.wifiType = wifiType;
		this.password = password;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public int getWifiType() {
		return wifiType;
	}

	public void setWifiType(int wifiType) {
		this.wifiType = wifiType;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getCodeText() {
		StringBuilder text = new StringBuilder();
		text.append("WIFI:");
		text.append("S:");
		text.append(ssid);
		text.append(";");
		if (wifiType == WEP) {
			text.append("T:WEP;");
		} else
		if (wifiType == WPA) {
			text.append("T:WPA;");
		} else {
			text.append("T:nopass;");
		}
		// A null or empty password omits the P field, so parsing that text leaves the password
		// untouched.
		if (password != null && !password.isEmpty()) {
			text.append("P:");
			text.append(password);
			text.append(";");
		}
		text.append(";");
		return text.toString();
	}
		
	public QRCodeType getType() {
		return QRCodeType.WIFI;
	}

	@Override
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("WIFI:"))
				throw new QRCodeException("Not a WIFI QR code!");
			text = text.substring("WIFI:".length(), text.length());
			// Example: WIFI:S:Home;T:wpa ;P:x;; splits into S:Home, T:wpa  and P:x, with the
			// trailing empty parts dropped. That gives ssid Home, type WPA after trimming and case
			// folding, and password x.
			String[] parts = text.split(";");
			for (String part : parts) {
				if (part.startsWith("S:"))
					ssid = part.substring("S:".length(), part.length());
				else
				if (part.startsWith("T:")) {
					// Any T value other than WEP or WPA, such as nopass, maps to UNENCRYPTED.
					if (part.substring("T:".length(), part.length()).trim().equalsIgnoreCase("WEP"))
						wifiType = WEP;
					else
					if (part.substring("T:".length(), part.length()).trim().equalsIgnoreCase("WPA"))
						wifiType = WPA;
					else
						wifiType = UNENCRYPTED;
				} else
				if (part.startsWith("P:"))
					password = part.substring("P:".length(), part.length());
			}
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRWifiCode [ssid=" + ssid + ", wifiType=" + wifiType + ", password=" + password + "]";
	}

}
