/*
 * Kinds of QR payload, as reported by each code's getType.
 */
package si.elmevo.common.qrcode;

public enum QRCodeType {
	CONTACT,
	EMAIL,
	GPS,
	PHONE,
	SMS,
	TEXT,
	URL,
	WIFI,
	GAUTH,
	UPN,
}
