package si.elmevo.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

class CronMailAppenderTest {

	@Test
	void collectedLinesArriveAsOneMailPerRecipient() throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		CronMailAppender appender = new CronMailAppender();
		Logger logger = Logger.getLogger("cron.test");
		try {
			appender.setHostname("127.0.0.1");
			appender.setPort(greenMail.getSmtp().getPort());
			appender.setFromEmail("app@localhost");
			appender.setToEmail("admin@localhost;ops@localhost");
			appender.setCronExpression("*/2 * * * * *");
			appender.setMachineName("node-1");
			appender.setLayout(new PatternLayout("%p %c: %m%n"));
			appender.activateOptions();
			logger.addAppender(appender);
			logger.error("first error");
			logger.warn("a warning");

			// one SMTP transaction, stored once per recipient
			assertTrue(greenMail.waitForIncomingEmail(20_000, 1));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals(2, mails.length);
			for (MimeMessage mail : mails) {
				assertEquals("Log messages from node-1", mail.getSubject());
				assertEquals("admin@localhost, ops@localhost", InternetAddress.toString(mail.getAllRecipients()));
				assertEquals(List.of("ERROR cron.test: first error", "WARN cron.test: a warning"),
						GreenMailUtil.getBody(mail).lines().toList());
			}
		} finally {
			logger.removeAppender(appender);
			appender.close();
			greenMail.stop();
		}
	}
}
