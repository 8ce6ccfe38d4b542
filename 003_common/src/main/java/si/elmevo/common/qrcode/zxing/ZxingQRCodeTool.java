package si.elmevo.common.qrcode.zxing;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeGenerator;
import si.elmevo.common.qrcode.QRCodeParser;
import si.elmevo.common.qrcode.QRCodeType;
import si.elmevo.common.qrcode.QRTypeChecker;
import si.elmevo.common.qrcode.codes.QRContactCode;
import si.elmevo.common.qrcode.codes.QREmailCode;
import si.elmevo.common.qrcode.codes.QRGAuthCode;
import si.elmevo.common.qrcode.codes.QRGpsCode;
import si.elmevo.common.qrcode.codes.QRPhoneCode;
import si.elmevo.common.qrcode.codes.QRSmsCode;
import si.elmevo.common.qrcode.codes.QRTextCode;
import si.elmevo.common.qrcode.codes.QRUpnCode;
import si.elmevo.common.qrcode.codes.QRUrlCode;
import si.elmevo.common.qrcode.codes.QRWifiCode;

/**
 * Implementation of {@link QRCodeGenerator} and {@link QRCodeParser} interfaces
 * using zxing library.
 */
public class ZxingQRCodeTool implements QRCodeGenerator, QRCodeParser, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(ZxingQRCodeTool.class);

	/**
	 * Mapping of {@link QRCodeType} to class, that extends {@link QRCode}.
	 */
	private Map<QRCodeType, Class<?>> qrCodeClasses = null;

	/**
	 * Width of generated QR image.
	 */
	private int imageWidth = 200;

	/**
	 * Height of generated QR image.
	 */
	private int imageHeight = 200;

	/**
	 * Populates {@link #qrCodeClasses} with default mapping, if currently is
	 * null.
	 */
	public void afterPropertiesSet() throws Exception {
		// The default mapping is built only when nothing was injected through setQrCodeClasses, so
		// an injected map replaces all of these entries rather than adding to them.
		if (qrCodeClasses == null) {
			qrCodeClasses = new HashMap<QRCodeType, Class<?>>();
			qrCodeClasses.put(QRCodeType.CONTACT, QRContactCode.class);
			qrCodeClasses.put(QRCodeType.EMAIL, QREmailCode.class);
			qrCodeClasses.put(QRCodeType.GPS, QRGpsCode.class);
			qrCodeClasses.put(QRCodeType.PHONE, QRPhoneCode.class);
			qrCodeClasses.put(QRCodeType.SMS, QRSmsCode.class);
			qrCodeClasses.put(QRCodeType.TEXT, QRTextCode.class);
			qrCodeClasses.put(QRCodeType.URL, QRUrlCode.class);
			qrCodeClasses.put(QRCodeType.WIFI, QRWifiCode.class);
			
			// GAUTH is mapped like the other types, so parsed text of that type is handed to
			// QRGAuthCode instead of falling back to plain text.
			qrCodeClasses.put(QRCodeType.GAUTH, QRGAuthCode.class);
			qrCodeClasses.put(QRCodeType.UPN, QRUpnCode.class);
		}
	}

	/**
	 * Returns {@link #imageHeight}.
	 * 
	 * @return {@link #imageHeight}
	 */
	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * Sets {@link #imageHeight}.
	 * 
	 * @param imageHeight
	 *            Value to set.
	 */
	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/**
	 * Returns {@link #imageWidth}.
	 * 
	 * @return {@link #imageWidth}
	 */
	public int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Sets {@link #imageWidth}.
	 * 
	 * @param imageWidth
	 *            Value to set.
	 */
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	/**
	 * Returns {@link #qrCodeClasses}.
	 * 
	 * @return {@link #qrCodeClasses}
	 */
	public Map<QRCodeType, Class<?>> getQrCodeClasses() {
		return qrCodeClasses;
	}

	/**
	 * Sets {@link #qrCodeClasses}.
	 * 
	 * @param qrCodeClasses
	 *            Value to set.
	 */
	public void setQrCodeClasses(Map<QRCodeType, Class<?>> qrCodeClasses) {
		this.qrCodeClasses = qrCodeClasses;
	}

	/**
	 * Generates QR code image using values {@link #imageWidth} and
	 * {@link #imageHeight}.
	 */
	@Override
	public BufferedImage generateQRCode(QRCode qrCode) {
		// Uses the configured size, 200 by 200 unless a setter changed it.
		return generateQRCode(qrCode, imageWidth, imageHeight);
	}

	/**
	 * Generates QR code using specified image width and height.
	 */
	@Override
	public BufferedImage generateQRCode(QRCode qrCode, int width, int height) {
		// Any failure here, including a null qrCode or text the writer cannot encode, is logged
		// and turns into a null return, so callers must check for null instead of catching an
		// exception.
		try {
			if (log.isDebugEnabled()) {
				log.debug("Generating QR code {}", qrCode);
			}

			String text = qrCode.getCodeText();

			Writer writer = new QRCodeWriter();
			// The writer scales the code to the requested size, so the matrix spans the full width
			// and height the loops below read; a 200 by 200 request gives 40000 cells.
			// UPN text is ISO-8859-2 (č, š, ž), every other type UTF-8; the hint writes the set with
			// its ECI, which the reader follows.
			BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height, Map.of(EncodeHintType.CHARACTER_SET,
					qrCode.getType() == QRCodeType.UPN ? "ISO-8859-2" : "UTF-8"));

			// TYPE_INT_RGB has no alpha channel, so light cells come out opaque white rather than
			// transparent.
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			// The matrix and setRGB are both addressed as (x, y), so the outer loop over rows
			// keeps cell and pixel coordinates aligned.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						image.setRGB(x, y, 0x000000);
					} else {
						image.setRGB(x, y, 0xFFFFFF);
					}
				}
			}

			return image;
		} catch (Exception e) {
			log.error("Error while generating QR code", e);
		}
		return null;
	}

	/**
	 * Parses {@link QRCode} from provided image. Uses {@link #qrCodeClasses} to
	 * determine {@link QRCode} class, and {@link QRCode#parseCode(String)} to
	 * populate {@link QRCode} from parsed QR code text.
	 */
	@Override
	public QRCode parseQRCode(BufferedImage image) throws QRCodeException {
		// Unlike generation, every failure here, including an image with no readable code, is
		// rethrown as QRCodeException rather than returning null.
		try {
			if (log.isDebugEnabled()) {
				log.debug("Parsing QR code form image");
			}

			LuminanceSource source = new BufferedImageLuminanceSource(image);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

			// MultiFormatReader is not restricted to QR_CODE, so the text of any barcode format it
			// recognises is accepted and typed below.
			Result result = new MultiFormatReader().decode(bitmap);
			String text = result.getText();
			if (log.isDebugEnabled()) {
				log.debug("QR code text: [{}]", text);
			}
			QRCodeType qrType = QRTypeChecker.getQRType(text);
			if (log.isDebugEnabled()) {
				log.debug("QR code type: {}", qrType);
			}
			QRCode qrCode = null;
			// This reads the map set up in afterPropertiesSet or injected through
			// setQrCodeClasses; if neither has run, the map is null and the call fails into the
			// QRCodeException below.
			Class<?> qrClass = qrCodeClasses.get(qrType);
			if (log.isDebugEnabled()) {
				log.debug("QR code class: {}", qrClass);
			}
			if (qrClass == null) {
				if (log.isDebugEnabled()) {
					log.debug("QR code class is null using {}", QRTextCode.class);
				}
				// A type with no mapped class falls back to plain text, so an unknown type still
				// yields a QRCode instead of an error.
				qrClass = QRTextCode.class;
			}
			// Every mapped class needs a public no-argument constructor and must extend QRCode;
			// otherwise newInstance or the cast fails and surfaces as QRCodeException.
			qrCode = (QRCode) qrClass.newInstance();
			qrCode.parseCode(text);
			return qrCode;
		} catch (Exception e) {
			log.error("Error while parsing QR code", e);
			throw new QRCodeException("Error while parsing QR code", e);
		}
	}

}
