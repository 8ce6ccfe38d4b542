package si.elmevo.common.mail;

import javax.mail.Message;

/**
 * Interface for sending emails.
 *
 */
public interface MailSender {

    /**
     * Sends the email immediately using current Thread.
     *
     * @param email
     *              Email to send
     */
    public Message sendEmail(Email email);

    /**
     * Sends the email in background.
     *
     * @param email
     *              Email to send
     */
    public void sendEmailInBackground(Email email);

}
