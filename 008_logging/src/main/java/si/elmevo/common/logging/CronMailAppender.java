package si.elmevo.common.logging;

import java.io.StringWriter;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Layout;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * JavaMail Appender that stores log and them mail them in specified cron
 * schedule. If mail sending fails, log is lost.
 * <p>
 * This appender uses Spring Framework scheduler, which takes cron expression
 * set with {@link CronMailAppender#setCronExpression(String)}.
 * <p>
 * Appender contains a regular expression for selecting messages to mail. Only
 * messages matching it are mailed.
 * <p/>
 * <h2>Usage</h2>
 * To use the appender, place it in log4j.xml like this: <br/>
 * 
 * <pre>
 * &lt;appender name="cronMailAppender" class="si.elmevo.common.logging.CronMailAppender"&gt;
 * 	&lt;param name="machineName" value="example" /&gt;
 * 	&lt;param name="debug" value="false" /&gt;
 * 
 * 	&lt;param name="hostname" value="smtp.example.com"/&gt;
 * 	&lt;param name="port" value="25"/&gt;
 * 	&lt;param name="username" value="account@example.com"/&gt;
 * 	&lt;param name="password" value="password"/&gt;
 * 	&lt;param name="fromEmail" value="account@example.com"/&gt;
 * 	&lt;param name="toEmail" value="system.administrator@example.com"/&gt;
 * 	&lt;param name="cronExpression" value="0 45 6 * * *"/&gt;
 * 	&lt;param name="messagesLimit" value="1000"/&gt;
 * 	&lt;param name="useStartTsl" value="true"/&gt;
 * 	&lt;param name="trustAllHosts" value="true"/&gt;
 * 	&lt;param name="messageRegex" value=".*"/&gt;
 * 
 * 	&lt;layout class="org.apache.log4j.EnhancedPatternLayout"&gt;
 * 		&lt;param name="ConversionPattern" value="%d{dd.MM.yyyy HH:mm:ss} - %-5p [%t] %c: %m%n" /&gt;
 * 	&lt;/layout&gt;
 * 
 * 	&lt;param name="threshold" value="error"/&gt;
 * &lt;/appender&gt;
 * 
 *  &lt;root&gt;
 *  	&lt;priority value="info" /&gt;
 *  	&lt;appender-ref ref="cronMailAppender"/&gt;
 *  &lt;/root&gt;
 * </pre>
 * 
 */
public class CronMailAppender extends AbstractBackgroundAppender {
	/**
	 * Host name or IP address of SMTP server.
	 */
	private String hostname;

	/**
	 * Port of SMTP server.
	 */
	private int port = 25;

	/**
	 * Username of sender account.
	 */
	private String username;

	/**
	 * Password of sender account.
	 */
	private String password;

	/**
	 * Email address of sender.
	 */
	private String fromEmail;

	/**
	 * Emails that are recipients. This can be multiple e-mail addresses
	 * separated with comma or semicolon.
	 */
	private String toEmail;

	/**
	 * Cron expression according to which we mail logs.
	 * <p>
	 * Examples:
	 * <ul>
	 * <li>"<code>0 15 10 ? * *</code>" - At 10:15 am every day</li>
	 * <li>"<code>0 0 0 1 1 ?</code>" - At 00:00 on 1st of January</li>
	 * </ul>
	 */
	private String cronExpression;

	/**
	 * Limit of messages to put send in one message. If number of log messages
	 * exceeds this number we will ignore them. For unlimited messages feel free to
	 * set to 0.
	 */
	private int messagesLimit = 1000;

	/**
	 * Set to true to use START TSL.
	 */
	private boolean useStartTsl = false;

	/**
	 * Set to true to trust all hosts.
	 */
	private boolean trustAllHosts = false;

	/**
	 * Regular expression for selecting log messages. Only messages matching it
	 * are mailed.
	 */
	private String messageRegex;

	/**
	 * Task scheduler for mailing log messages.
	 */
	private ThreadPoolTaskScheduler taskScheduler;

	/**
	 * List of messages to mail.
	 */
	private List<String> messages = new LinkedList<String>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void connect() {
		// create new scheduler
		taskScheduler = new ThreadPoolTaskScheduler();
		// A single thread is enough because only one cron job is scheduled.
		taskScheduler.setPoolSize(1);
		// The scheduler is created outside a Spring context, so initialization must be triggered
		// by hand before scheduling.
		taskScheduler.afterPropertiesSet();

		// and schedule cron job
		Trigger cronTrigger = new CronTrigger(cronExpression);
		taskScheduler.schedule(new Runnable() {
			public void run() {
				// Runs on the scheduler thread, separate from the background logging thread, hence
				// the locking on messages.
				sendLogItems();
			}
		}, cronTrigger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disconnect() {
		// close all schedulers
		taskScheduler.destroy();

		// clean messages to send
		synchronized (messages) {
			// Messages not yet mailed at disconnect are discarded.
			messages.clear();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logItem(LogItem logItem) {
		// create message
		StringWriter writer = new StringWriter();
		// The formatted line is trimmed so the newline from a pattern such as %m%n is not doubled
		// when sendLogItems appends its own.
		writer.write(getLayout().format(logItem.getLoggingEvent()).trim());
		// Stack lines are added only when the layout itself leaves them out, to avoid printing
		// them twice.
		if (layout.ignoresThrowable()) {
			String[] s = logItem.getLoggingEvent().getThrowableStrRep();
			if (s != null) {
				int len = s.length;
				for (int i = 0; i < len; i++) {
					writer.write(Layout.LINE_SEP);
					writer.write(s[i]);
				}
			}
		}
		String message = writer.toString();

		// and add message to list
		synchronized (messages) {
			// Messages are only buffered here; mailing happens on the cron schedule.
			messages.add(message);
		}
	}

	/**
	 * Scheduler method that sends log items.
	 */
	private void sendLogItems() {
		// copy messages to string builder
		StringBuilder text = new StringBuilder();
		synchronized (messages) {
			int i = 0;
			for (String message : messages) {
				// The limit counts only messages that pass the filter; with 0 every matching
				// message is taken.
				if (messagesLimit > 0 && i >= messagesLimit)
					break;
				if (matchesRegex(message)) {
					text.append(message);
					text.append("\n");
					i++;
				}
			}
			// The list is cleared even past the limit, so skipped messages are dropped, not
			// carried to the next mail.
			messages.clear();
		}

		// we have nothing to log in date period
		if (text.length() == 0) {
			return;
		}

		// setup properties
		Properties properties = new Properties();
		properties.put("mail.smtp.host", hostname);
		properties.put("mail.smtp.port", String.valueOf(port));
		properties.put("mail.mime.charset", "UTF8");
		if (useStartTsl) {
			properties.put("mail.smtp.starttls.enable", "true");
		}
		if (trustAllHosts) {
			properties.put("mail.smtp.ssl.trust", "*");
		}
		// Authentication is used only when both username and password are set.
		boolean useAuth = username != null && password != null;
		if (useAuth) {
			properties.put("mail.smtp.auth", "true");
		}

		// get session for sending mail
		Session session;
		if (useAuth) {
			session = Session.getInstance(properties, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			});
		} else {
			session = Session.getInstance(properties);
		}
		session.setDebug(false);

		// and send mail from session
		try {
			// create message
			Message message = new MimeMessage(session);
			message.setContent(text.toString(), "text/plain; charset=utf-8;");
			if (getMachineName() != null && !getMachineName().isEmpty()) {
				message.setSubject("Log messages from " + getMachineName());
			} else {
				message.setSubject("Log messages");
			}
			message.setFrom(new InternetAddress(fromEmail));
			String[] emails = toEmail.split("[,;]");
			Address[] addresses = new Address[emails.length];
			int i = 0;
			for (String recipient : emails) {
				addresses[i++] = new InternetAddress(recipient);
			}
			message.setRecipients(Message.RecipientType.TO, addresses);
			message.setSentDate(Calendar.getInstance().getTime());

			// and send mail itself
			Transport.send(message);
		} catch (Exception e) {
			// send error
			if (isDebug())
				e.printStackTrace();
		}
	}

	/**
	 * Check if message matches regular expression.
	 */
	private boolean matchesRegex(String message) {
		if (messageRegex == null || messageRegex.isEmpty()) {
			return true;
		}
		// DOTALL lets ".*" match across the line breaks of multi-line messages such as stack
		// traces.
		Pattern pattern = Pattern.compile(messageRegex, Pattern.DOTALL);
		// matches() requires the whole message to match, so a pattern must cover the full text,
		// not a substring.
		return pattern.matcher(message).matches();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean requiresLayout() {
		// A layout is required because messages are formatted through getLayout().
		return true;
	}

	/**
	 * Sets SMTP host name or IP address. This value is mandatory.
	 */
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	/**
	 * Sets SMTP port.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Sets sender account username.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Sets sender account password.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets sender email address. This value is mandatory.
	 */
	public void setFromEmail(String fromEmail) {
		this.fromEmail = fromEmail;
	}

	/**
	 * Sets recipient emails. This value is mandatory.
	 */
	public void setToEmail(String toEmail) {
		this.toEmail = toEmail;
	}

	/**
	 * Sets cron expression for mailing log messages. This value is mandatory.
	 */
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	/**
	 * Sets limit of messages send in mail. If number of log messages exceeds
	 * this number we will ignore them. If you don't want limit, set to 0.
	 */
	public void setMessagesLimit(int messagesLimit) {
		this.messagesLimit = messagesLimit;
	}

	/**
	 * Set to true to use START TSL.
	 */
	public void setUseStartTsl(boolean useStartTsl) {
		this.useStartTsl = useStartTsl;
	}

	/**
	 * Set to true to trust all hosts.
	 */
	public void setTrustAllHosts(boolean trustAllHosts) {
		this.trustAllHosts = trustAllHosts;
	}

	/**
	 * Sets regular expression for selecting log messages. We only mail
	 * messages matching it, for example ".*Hibernate.*" mails only Hibernate
	 * messages.
	 * <p>
	 * This property is not mandatory.
	 */
	public void setMessageRegex(String messageRegex) {
		this.messageRegex = messageRegex;
	}
}
