package si.elmevo.common.qrcode;

import java.awt.image.BufferedImage;

/**
 * Renders a QRCode's text into an image.
 */
public interface QRCodeGenerator {
	
	public BufferedImage generateQRCode(final QRCode qrcode);
	
	/**
	 * width and height are the size of the image in pixels.
	 */
	public BufferedImage generateQRCode(final QRCode qrcode, final int width, final int height);

}
