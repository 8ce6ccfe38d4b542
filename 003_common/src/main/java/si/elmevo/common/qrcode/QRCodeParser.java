/*
 * Decodes an image into a typed QR payload, failing with QRCodeException.
 */
package si.elmevo.common.qrcode;

import java.awt.image.BufferedImage;

public interface QRCodeParser {
	
	public QRCode parseQRCode(final BufferedImage image) throws QRCodeException;
	
}
