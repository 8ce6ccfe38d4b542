/*
 * Queues emails in memory and delivers them one at a time, in arrival order, on a single daemon
 * thread that calls the subclass's sendEmail. afterPropertiesSet starts the thread,
 * sendEmailInBackground appends and wakes it, and destroy stops it. All three share the list and
 * the monitor object, which guards every list access. A subclass that overrides afterPropertiesSet
 * has to call this version, or no thread exists to drain the queue.
 */
package si.elmevo.common.mail;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Basic implementation of a mail sender doing mail delivery in the background.
 * <p>
 * Emails queued with {@link #sendEmailInBackground(Email)} are sent one by one by a daemon thread.
 * </p>
 *
 */
public abstract class BackgroundMailSender implements MailSender, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(BackgroundMailSender.class);

    /**
     * Once destroy clears this flag it stays false: the thread leaves its loop, and later
     * sendEmailInBackground calls drop their email.
     */
    private boolean backgroundSenderActive = true;
    private Object emailSenderMonitor = new Object();
    private LinkedList<Email> emailList = new LinkedList<Email>();

    @Override
    public void afterPropertiesSet() throws Exception {

        Thread thread = new Thread("Background email sender") {

            public void run() {

                log.info("Starting background email sender thread");

                while (backgroundSenderActive) {

                    Email email = null;

                    synchronized (emailSenderMonitor) {
                        // The condition is checked again after each wake-up. This covers spurious
                        // wake-ups and the destroy case, where the list is empty and the flag is
                        // false, so email stays null and the loop ends.
                        while (emailList.isEmpty() && backgroundSenderActive) {
                            try {
                                emailSenderMonitor.wait();
                            } catch (Exception e) {
                            }
                        }
                        if (!emailList.isEmpty()) {
                            email = emailList.removeFirst();
                        }
                    }

                    if (email != null) {
                        try {
                            log.trace("Sending email {}", email);
                            // The send runs outside the synchronized block, so new emails can be
                            // queued during a slow SMTP call. A failure is only logged and the
                            // email is not queued again.
                            sendEmail(email);
                        } catch (Exception e) {
                            log.error("Error while sending email", e);
                        }
                    }

                }

                log.info("Stopping background email sender thread");

            }
        };

        thread.setDaemon(true);
        thread.start();

    }

    public void destroy() throws Exception {

        backgroundSenderActive = false;

        synchronized (emailSenderMonitor) {
            // Emails still waiting are discarded rather than sent.
            emailList.clear();
            emailSenderMonitor.notifyAll();
        }

    }

    @Override
    public void sendEmailInBackground(Email email) {
        if (backgroundSenderActive) {
            synchronized (emailSenderMonitor) {
                emailList.add(email);
                emailSenderMonitor.notifyAll();
            }
        }
    }

}
