/*
 * Holds a latitude/longitude pair as geo:lat,lon text; both doubles default to 0.0 and parsing
 * replaces both.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRGpsCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = -3702787628789078694L;
	private double latitude;
	private double longitude;
	
	public QRGpsCode() {
		super();
	}

	public QRGpsCode(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * String.valueOf gives Java's double formatting, so 46.5 and 14.25 yield geo:46.5,14.25. Very
	 * small or very large values come out in E notation, which parseDouble also reads.
	 */
	public String getCodeText() {
		return "geo:" + String.valueOf(latitude) + "," + String.valueOf(longitude);
	}

	public QRCodeType getType() {
		return QRCodeType.GPS;
	}

	/**
	 * Splits the text after the prefix on commas. Fewer than two numbers, or one that cannot be
	 * parsed, ends in a wrapped QRCodeException, and anything after a second comma is ignored.
	 */
	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("geo:"))
				throw new QRCodeException("Not a GPS QR code!");
			text = text.substring("geo:".length(), text.length());
			String[] coordinates = text.split(",");
			latitude = Double.parseDouble(coordinates[0]);
			longitude = Double.parseDouble(coordinates[1]);
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRGpsCode [latitude=" + latitude + ", longitude=" + longitude + "]";
	}

}
