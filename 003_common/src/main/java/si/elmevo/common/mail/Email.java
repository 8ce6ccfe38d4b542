/*
 * Mutable holder for one email, filled through setters and read back through getters. The to, cc
 * and bcc recipients are separate string collections and the attachments a collection of
 * Attachment; any of them may be left null, and toString then prints null for it.
 */
package si.elmevo.common.mail;

import java.util.Collection;

/**
 * An email for {@link MailSender}: sender, recipients, subject, HTML body and attachments.
 */
public class Email {

    private String from;
    private String subject;
    private String body;
    /**
     * The setter stores the caller's collection itself, so changes the caller makes to it later
     * also show up in this email.
     */
    private Collection<String> recipients;
    private Collection<String> recipientsCC;
    private Collection<String> recipientsBCC;
    /**
     * toString prints this collection through its own toString, so how each attachment appears
     * depends on Attachment.toString.
     */
    private Collection<Attachment> attachments;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Collection<String> getRecipients() {
        return recipients;
    }

    public void setRecipients(Collection<String> recipients) {
        this.recipients = recipients;
    }

    public Collection<String> getRecipientsCC() {
        return recipientsCC;
    }

    public void setRecipientsCC(Collection<String> recipientsCC) {
        this.recipientsCC = recipientsCC;
    }

    public Collection<String> getRecipientsBCC() {
        return recipientsBCC;
    }

    public void setRecipientsBCC(Collection<String> recipientsBCC) {
        this.recipientsBCC = recipientsBCC;
    }

    public Collection<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Like the other collection setters, it keeps the reference it is given rather than a copy.
     */
    public void setAttachments(Collection<Attachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        // The body is left out, so logging an email never dumps its contents.
        return "Email [from=" + from + ", recipients=" + recipients + ", recipientsCC=" + recipientsCC
                + ", recipientsBCC=" + recipientsBCC + ", subject=" + subject + ", attachments=" + attachments + "]";
    }

}
