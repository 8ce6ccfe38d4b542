/*
 * Checks that CronMailAppender, configured only through log4j properties, collects WARN-and-above
 * events and sends them together by SMTP on a cron schedule. The mail server is a local GreenMail
 * instance. The test expects one mail addressed to every entry of a semicolon-separated recipient
 * list, with the machine name in the subject and the layout's lines as the body.
 */
package si.elmevo.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class CronMailAppenderTest {

	@Test
	void collectedLinesArriveAsOneMailPerRecipient() throws Exception {
		// Port 0 with dynamicPort lets GreenMail take a free port, which is then read back into
		// the appender's port property.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		Logger logger = Logger.getLogger("cron.test");
		try {
			// configured as from a log4j.properties file
			Properties config = new Properties();
			config.setProperty("log4j.logger.cron.test", "WARN, CRON");
			config.setProperty("log4j.appender.CRON", CronMailAppender.class.getName());
			config.setProperty("log4j.appender.CRON.hostname", "127.0.0.1");
			config.setProperty("log4j.appender.CRON.port", String.valueOf(greenMail.getSmtp().getPort()));
			config.setProperty("log4j.appender.CRON.fromEmail", "app@localhost");
			config.setProperty("log4j.appender.CRON.toEmail", "admin@localhost;ops@localhost");
			// The six-field expression includes seconds and fires every two seconds, so both
			// events logged before a firing go out in the same mail; the 20-second wait covers
			// several firings.
			config.setProperty("log4j.appender.CRON.cronExpression", "*/2 * * * * *");
			config.setProperty("log4j.appender.CRON.machineName", "node-1");
			config.setProperty("log4j.appender.CRON.layout", PatternLayout.class.getName());
			config.setProperty("log4j.appender.CRON.layout.ConversionPattern", "%p %c: %m%n");
			PropertyConfigurator.configure(config);
			logger.error("first error");
			logger.warn("a warning");

			// one SMTP transaction, stored once per recipient
			assertTrue(greenMail.waitForIncomingEmail(20_000, 1));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			// GreenMail stores one copy per recipient, so the two addresses yield two stored
			// messages from one send.
			assertEquals(2, mails.length);
			for (MimeMessage mail : mails) {
				assertEquals("Log messages from node-1", mail.getSubject());
				// Both addresses appear in the recipient list, showing that the semicolon list
				// became a single multi-recipient message.
				assertEquals("admin@localhost, ops@localhost", InternetAddress.toString(mail.getAllRecipients()));
				assertEquals(List.of("ERROR cron.test: first error", "WARN cron.test: a warning"),
						GreenMailUtil.getBody(mail).lines().toList());
			}
		} finally {
			logger.getAppender("CRON").close();
			// Loggers are shared by name across the JVM, so the appender is detached to keep it
			// from getting events in later tests.
			logger.removeAllAppenders();
			greenMail.stop();
		}
	}
}
