/*
 * Wraps a web address whose code text is the address itself.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;

public class QRUrlCode implements QRCode, Serializable {
	
	private static final long serialVersionUID = 3977231414085244675L;
	private String url;
	
	public QRUrlCode() {
		super();
	}

	public QRUrlCode(String url) {
		super();
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCodeText() {
		return url;
	}
		
	public QRCodeType getType() {
		return QRCodeType.URL;
	}

	public void parseCode(String text) throws QRCodeException {
		try {
			if (!text.startsWith("http://") && !text.startsWith("https://"))
				throw new QRCodeException("Not a URL QR code!");
			url = text;
		} catch (QRCodeException t) {
			throw t;
		} catch (Exception t) {
			throw new QRCodeException("Error while parsing QR code", t);
		}
	}

	@Override
	public String toString() {
		return "QRUrlCode [url=" + url + "]";
	}

}
