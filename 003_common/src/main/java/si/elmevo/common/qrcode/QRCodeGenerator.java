package si.elmevo.common.qrcode;

import java.awt.image.BufferedImage;

/**
 * Renders a QRCode's text into an image.
 */
public interface QRCodeGenerator {
	
	public BufferedImage generateQRCode(final QRCode qrcode);
	
	/**
	 * dimension and margin are passed as given; their units follow the implementation.
	 */
	public BufferedImage generateQRCode(final QRCode qrcode, final int dimension, final int margin);

}
