/*
 * Starts a GreenMail SMTP server on a dynamic loopback port and points SmtpMailSender at it. It
 * sends one HTML mail with To, CC, BCC and one attachment, then checks the received copy's headers
 * and multipart layout. A second mail goes through sendEmailInBackground and is polled for. The
 * sender and the server are torn down in finally.
 */
package si.elmevo.common.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** GreenMail SMTP on 127.0.0.1. */
class SmtpMailSenderTest {

	@Test
	void sendsHtmlMailWithAttachmentToEveryRecipient() throws Exception {
		// Port 0 with dynamicPort lets GreenMail pick a free port, read back through
		// getSmtp().getPort().
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		SmtpMailSender sender = new SmtpMailSender();
		try {
			sender.setHostname("127.0.0.1");
			sender.setPort(greenMail.getSmtp().getPort());
			sender.afterPropertiesSet();

			Email email = new Email();
			email.setFrom("app@example.com");
			email.setRecipients(List.of("to@example.com"));
			email.setRecipientsCC(List.of("cc@example.com"));
			email.setRecipientsBCC(List.of("bcc@example.com"));
			email.setSubject("Report");
			email.setBody("<p>Hello</p>");
			email.setAttachments(List.of(new Attachment("report.txt", "text/plain", "data".getBytes("UTF-8"))));
			sender.sendEmail(email);

			// one copy per recipient, BCC included
			MimeMessage[] received = greenMail.getReceivedMessages();
			assertEquals(3, received.length);
			MimeMessage message = received[0];
			assertEquals("Report", message.getSubject());
			assertEquals("to@example.com", message.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("cc@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
			// The BCC recipient receives a copy but is not listed in the message header.
			assertNull(message.getRecipients(Message.RecipientType.BCC));
			MimeMultipart multipart = (MimeMultipart) message.getContent();
			// Two parts are expected: the HTML body first, then the attachment.
			assertEquals(2, multipart.getCount());
			assertTrue(multipart.getBodyPart(0).getContentType().startsWith("text/html"));
			assertEquals("<p>Hello</p>", multipart.getBodyPart(0).getContent());
			assertEquals("report.txt", multipart.getBodyPart(1).getFileName());
			assertArrayEquals("data".getBytes("UTF-8"), GreenMailUtil.getBodyAsBytes(multipart.getBodyPart(1)));

			email.setSubject("Later");
			sender.sendEmailInBackground(email);
			// The background send returns before delivery, so the loop polls up to 100 times, 100
			// ms apart, until six copies have arrived: three per mail.
			for (int i = 0; i < 100 && greenMail.getReceivedMessages().length < 6; i++) {
				Thread.sleep(100);
			}
			// Index 5 is the last of the six copies and belongs to the background send.
			assertEquals("Later", greenMail.getReceivedMessages()[5].getSubject());
		} finally {
			sender.destroy();
			greenMail.stop();
		}
	}
}
