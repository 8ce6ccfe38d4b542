/*
 * Typed QR payload that renders to code text and refills itself by parsing.
 */
package si.elmevo.common.qrcode;

public interface QRCode {
	
	public QRCodeType getType();

	public String getCodeText();

	public void parseCode(String text) throws QRCodeException;
	
}
