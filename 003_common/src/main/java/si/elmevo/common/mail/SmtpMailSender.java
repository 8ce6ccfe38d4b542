/*
 * Sends HTML emails, optionally with file attachments, through an SMTP server using the JavaMail
 * API. The setters hold connection settings, and afterPropertiesSet turns them into the JavaMail
 * Session kept in the session field. It then starts the inherited background thread, so every send
 * path, direct or queued, uses that one session. sendEmail builds a MimeMessage from an Email and
 * hands it to Transport.send.
 */
package si.elmevo.common.mail;

import java.util.Calendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Basic implementation of {@link BackgroundMailSender} transporting
 * emails over SMTP.
 * <p>
 * Full example for Spring configuration:
 *
 * <pre>
    &lt;bean id="mailSender" class="si.elmevo.common.mail.SmtpMailSender">
        &lt;property name="hostname" value="smtp.mail.example" />
        &lt;property name="port" value="25" />
        &lt;property name="charsetName" value="UTF8" />
        &lt;property name="username" value="sender@mail.example" />
        &lt;property name="password" value="emailPassword" />
        &lt;property name="useStartTsl" value="true" />
        &lt;property name="trustAllHosts" value="false" />
        &lt;property name="debug" value="false" />
    &lt;/bean>
 * </pre>
 *
 * </p>
 *
 */
public class SmtpMailSender extends BackgroundMailSender implements MailSender, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(SmtpMailSender.class);

    private String hostname = "localhost";
    private int port = 25;
    private String charsetName = "UTF8";
    private String username = null;
    private String password = null;
    private boolean useStartTsl = false;

    private boolean trustAllHosts = false;

    private boolean debug = false;

    /**
     * Built once by afterPropertiesSet and reused for every message; setters called afterwards do
     * not change it.
     */
    private Session session = null;

    /**
     * Returns SMTP hostname.
     *
     * @return SMTP hostname
     */
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCharsetName() {
        return charsetName;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        // An empty username is stored as null, so an empty configuration value counts as absent
        // and afterPropertiesSet leaves authentication off.
        if (this.username != null && this.username.isEmpty()) {
            this.username = null;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        // Same rule as for the username. For example, username "user" with password "" gives a
        // null password, so useAuth is false and the session has no Authenticator.
        if (this.password != null && this.password.isEmpty()) {
            this.password = null;
        }
    }

    public boolean isUseStartTsl() {
        return useStartTsl;
    }

    public void setUseStartTsl(boolean useStartTsl) {
        this.useStartTsl = useStartTsl;
    }

    public boolean isTrustAllHosts() {
        return trustAllHosts;
    }

    public void setTrustAllHosts(boolean trustAllHosts) {
        this.trustAllHosts = trustAllHosts;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void afterPropertiesSet() throws Exception {

        log.debug("Initializing mail sender");

        Properties properties = new Properties();
        properties.put("mail.smtp.host", hostname);
        properties.put("mail.smtp.port", String.valueOf(port));
        // charsetName only sets the default MIME charset here; sendEmail declares the HTML body as
        // utf-8 itself.
        properties.put("mail.mime.charset", charsetName);

        if (useStartTsl) {
            properties.put("mail.smtp.starttls.enable", "true");
        }

        if (trustAllHosts) {
            // The value "*" makes JavaMail accept the server's certificate for any host during
            // TLS.
            properties.put("mail.smtp.ssl.trust", "*");
        }

        // Authentication needs both values; with only one of them set, the session is created
        // without credentials.
        boolean useAuth = (username != null && password != null);
        if (useAuth) {
            log.debug("Using username & password authentication");
            properties.put("mail.smtp.auth", "true");
        }

        if (useAuth) {
            // The anonymous Authenticator reads the username and password fields when JavaMail
            // asks for them, not when the session is built.
            session = Session.getInstance(properties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        } else {
            session = Session.getInstance(properties);
        }

        session.setDebug(debug);

        log.debug("Mail sender initialized");

        // The parent starts the sender thread last, so queued emails are only sent once the
        // session exists.
        super.afterPropertiesSet();

    }

    @Override
    public Message sendEmail(Email email) {

        log.debug("Sending email: {}", email);

        try {

            MimeMessage message = new MimeMessage(session);

            // With attachments the message becomes multipart: the HTML body is the first part,
            // followed by one part per Attachment. Each part's DataHandler reads the stored bytes
            // and its file name comes from getName. Without attachments, the HTML is the whole
            // message content.
            if ((email.getAttachments() != null) && (!email.getAttachments().isEmpty())) {

                Multipart multipart = new MimeMultipart();

                MimeBodyPart messageBody = new MimeBodyPart();
                messageBody.setContent(email.getBody(), "text/html; charset=utf-8;");

                multipart.addBodyPart(messageBody);

                for (Attachment attachment : email.getAttachments()) {
                    MimeBodyPart attachmentBodyPart = new MimeBodyPart();

                    attachmentBodyPart.setDataHandler(new DataHandler(attachment));
                    attachmentBodyPart.setFileName(attachment.getName());
                    multipart.addBodyPart(attachmentBodyPart);
                }

                message.setContent(multipart);

            } else {
                message.setContent(email.getBody(), "text/html; charset=utf-8;");
            }

            message.setSubject(email.getSubject());

            message.setFrom(new InternetAddress(email.getFrom()));

            // A null or empty recipient list is skipped, so that header is not set. The array is
            // sized to the list and filled in iteration order, with n as the next free slot. The
            // CC and BCC blocks below repeat this.
            if ((email.getRecipients() != null) && (!email.getRecipients().isEmpty())) {
                Address[] addresses = new Address[email.getRecipients().size()];
                int n = 0;
                for (String recipient : email.getRecipients()) {
                    addresses[n++] = new InternetAddress(recipient);
                }
                message.setRecipients(Message.RecipientType.TO, addresses);
            }

            if ((email.getRecipientsCC() != null) && (!email.getRecipientsCC().isEmpty())) {
                Address[] addresses = new Address[email.getRecipientsCC().size()];
                int n = 0;
                for (String recipient : email.getRecipientsCC()) {
                    addresses[n++] = new InternetAddress(recipient);
                }
                message.setRecipients(Message.RecipientType.CC, addresses);
            }

            if ((email.getRecipientsBCC() != null) && (!email.getRecipientsBCC().isEmpty())) {
                Address[] addresses = new Address[email.getRecipientsBCC().size()];
                int n = 0;
                for (String recipient : email.getRecipientsBCC()) {
                    addresses[n++] = new InternetAddress(recipient);
                }
                message.setRecipients(Message.RecipientType.BCC, addresses);
            }

            // The sent date is the time this method runs. For queued emails that is when the
            // background thread reaches them, not when they were queued.
            message.setSentDate(Calendar.getInstance().getTime());

            Transport.send(message);

            log.debug("Email sent: {}", email);

            return message;

        } catch (Exception e) {

            // Any failure, from address parsing to transport, is logged and rethrown unchecked, so
            // direct callers must expect RuntimeException. The background thread catches it and
            // logs it a second time.
            log.error("Error while sending email", e);

            throw new RuntimeException("Error while sending email", e);
        }

    }

}
