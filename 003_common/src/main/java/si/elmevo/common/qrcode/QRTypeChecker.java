/*
 * Classifies raw QR text by its leading prefix, so callers can pick the matching code class before
 * parsing.
 */
package si.elmevo.common.qrcode;

public class QRTypeChecker {
    
    public static QRCodeType getQRType(String text) {
			// Prefix tests are case-sensitive. Text that matches none of them, including empty
			// text, falls through to TEXT, and null text throws NullPointerException.
			if (text.startsWith("MECARD:"))
				return QRCodeType.CONTACT;
			else if (text.startsWith("mailto:"))
				return QRCodeType.EMAIL;
			else if (text.startsWith("geo:"))
				return QRCodeType.GPS;
			else if (text.startsWith("tel:"))
				return QRCodeType.PHONE;
			else if (text.startsWith("smsto:"))
				return QRCodeType.SMS;
			else if (text.startsWith("WIFI:"))
				return QRCodeType.WIFI;
			else if (text.startsWith("http://") || text.startsWith("https://"))
				return QRCodeType.URL;
			else if (text.startsWith("otpauth://"))
				return QRCodeType.GAUTH;
			else if (text.startsWith("UPNQR"))
				return QRCodeType.UPN;
			else
				return QRCodeType.TEXT;
    }

}
