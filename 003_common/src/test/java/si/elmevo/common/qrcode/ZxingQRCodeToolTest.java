/*
 * Round-trips every kind of QR payload through a single tool: each code is rendered to an image,
 * and the image is decoded back. The decoded result must keep the type, class and text it started
 * with. A payment code is also drawn at a non-square size, and its amount and deadline are checked
 * field by field. Non-Latin text must survive, and an image with no code must fail to decode. A
 * second test checks the length field at the end of the payment code text.
 */
package si.elmevo.common.qrcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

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
import si.elmevo.common.qrcode.zxing.ZxingQRCodeTool;

class ZxingQRCodeToolTest {

	@Test
	void generatedCodesParseBackToTheSameType() throws Exception {
		ZxingQRCodeTool tool = new ZxingQRCodeTool();
		// No container runs here, so the tool's setup is called by hand before any generate or
		// parse call.
		tool.afterPropertiesSet();

		QRGAuthCode gauth = new QRGAuthCode(QRGAuthCode.Type.totp, "Elmevo", "ann", "JBSWY3DPEHPK3PXP");
		gauth.setDigits(6);
		QRUpnCode upn = new QRUpnCode(null, null, "Žan Čeh", "Slovenska 1", "1000 Ljubljana", "SI56020170014356205",
				"SI00123", "Komunala Šiška d.o.o.", "Trg 2", "2000 Maribor", "OTHR", "Račun za vodo", new BigDecimal("123.45"),
				LocalDate.of(2026, 3, 5));
		List<QRCode> codes = List.of(new QRTextCode("hello world"), new QRUrlCode("https://example.com/a?b=c"),
				new QREmailCode("ann@example.com"), new QRPhoneCode("+38640123456"),
				new QRSmsCode("+38640123456", "see you: at 5"),
				new QRContactCode("Ann", "+38640123456", "ann@example.com", "Slovenska 1", "https://example.com", "memo"),
				new QRGpsCode(46.05, 14.5), new QRWifiCode("home", QRWifiCode.WPA, "secret"), gauth, upn);

		// The round trip compares type, class and code text; if a subclass parsed into a different
		// class or lost a field, its text would differ.
		for(QRCode code : codes) {
			QRCode parsed = tool.parseQRCode(tool.generateQRCode(code));
			assertEquals(code.getType(), parsed.getType());
			assertEquals(code.getClass(), parsed.getClass());
			assertEquals(code.getCodeText(), parsed.getCodeText());
		}

		// The explicit 300 by 150 size must be kept exactly and still decode, so a code drawn into
		// a wide box remains readable.
		BufferedImage wide = tool.generateQRCode(upn, 300, 150);
		assertEquals(300, wide.getWidth());
		assertEquals(150, wide.getHeight());
		QRUpnCode parsedUpn = (QRUpnCode) tool.parseQRCode(wide);
		// compareTo is used rather than equals because BigDecimal.equals also compares scale, so
		// "123.45" and "123.450" would be unequal.
		assertEquals(0, new BigDecimal("123.45").compareTo(parsedUpn.getPaymentAmount()));
		assertEquals(LocalDate.of(2026, 3, 5), parsedUpn.getPaymentDeadline());
		// Other types are UTF-8, so letters ISO-8859-2 lacks come back too.
		assertEquals("Jezero Bled, 2 km; naïve café",
				tool.parseQRCode(tool.generateQRCode(new QRTextCode("Jezero Bled, 2 km; naïve café"))).getCodeText());

		// A plain black 50x50 image holds no code, so decoding it must throw the tool's own
		// exception rather than return null.
		assertThrows(QRCodeException.class,
				() -> tool.parseQRCode(new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB)));
	}

	@Test
	void upnLengthFieldCountsTheFirstNineteenLines() {
		// The deadline is null here, so the length check also covers a payment text that has an
		// empty deadline line.
		String text = new QRUpnCode(null, null, "Ann", "Slovenska 1", "1000 Ljubljana", "SI56020170014356205", "SI00123",
				"Bob", "Trg 2", "2000 Maribor", "OTHR", "Water", new BigDecimal("1.00"), null).getCodeText();
		// The length field is the text after the last newline. The expected value is everything
		// before it, padded to three digits: if 187 characters precede it, the field must read
		// "187".
		String length = text.substring(text.lastIndexOf('\n') + 1);
		// lines 1 to 19 and the 19 separators after them
		assertEquals(String.format("%03d", text.length() - length.length()), length);
	}
}
