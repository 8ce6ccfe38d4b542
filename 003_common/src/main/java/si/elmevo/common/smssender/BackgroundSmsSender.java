package si.elmevo.common.smssender;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Abstract implementation of {@link SmsSender} interface with background
 * sending functionality. It should be used as parent class for sms sender
 * implementations that do not support async operation.
 */
public abstract class BackgroundSmsSender implements SmsSender, InitializingBean, DisposableBean {

	/** Slf4j logger */
	private static final Logger log = LoggerFactory.getLogger(BackgroundSmsSender.class);

	/**
	 * If background thread is active. Default is set to true, it will be set to
	 * false on {@link #destroy()} method.
	 */
	private boolean backgroundSenderActive = true;

	/** Monitor object for synchronization. */
	private Object smsSenderMonitor = new Object();

	/**
	 * List of sms messages that are sent in background.
	 */
	private LinkedList<SmsMessage> smsList = new LinkedList<SmsMessage>();

	/**
	 * Starts sending sms messages in background thread.
	 */
	public void afterPropertiesSet() throws Exception {
		Thread thread = new Thread("Background sms message sender") {
			@Override
			public void run() {
				if (log.isInfoEnabled()) {
					log.info("Starting background sms message sender thread");
				}

				// The loop checks the flag again after each send, so after destroy at most the
				// message already taken is still sent.
				while (backgroundSenderActive) {
					SmsMessage smsMessage = null;
					synchronized (smsSenderMonitor) {
						// The wait sits in a loop so that spurious wakeups, or a notify when
						// another thread already took the message, do not remove from an empty
						// list; destroy wakes it by clearing the flag.
						while (smsList.isEmpty() && backgroundSenderActive) {
							try {
								// Interrupts are swallowed, so the only way to stop this thread is
								// destroy.
								smsSenderMonitor.wait();
							} catch (Exception e) {
							}
						}
						if (!smsList.isEmpty()) {
							smsMessage = smsList.removeFirst();
						}
					}

					if (smsMessage != null) {
						try {
							if (log.isTraceEnabled()) {
								log.trace("Sending sms message: {}", smsMessage);
							}
							// Sending happens outside the monitor so that a slow send does not
							// block sendSmsMessageInBackground; a failed send is logged and the
							// message is dropped without retry.
							SmsMessageResponse smsMessageResponse = sendSmsMessage(smsMessage);
							if (log.isTraceEnabled()) {
								log.trace("Send sms message response: {}", smsMessageResponse);
							}
						} catch (Exception e) {
							log.error("Error while sending sms message", e);
						}
					}
				}

				if (log.isInfoEnabled()) {
					log.info("Stopping background sms message sender thread");
				}
			}
		};
		// As a daemon thread it does not keep the JVM alive, so messages still queued at exit may
		// never be sent.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops sending sms message in background thread.
	 */
	public void destroy() throws Exception {
		backgroundSenderActive = false;
		synchronized (smsSenderMonitor) {
			// Messages still queued at shutdown are discarded, not sent.
			smsList.clear();
			smsSenderMonitor.notifyAll();
		}
	}

	/**
	 * Sends sms message in background thread.
	 */
	@Override
	public void sendSmsMessageInBackground(SmsMessage smsMessage) {
		// After destroy, new messages are silently ignored instead of being queued.
		if (backgroundSenderActive) {
			synchronized (smsSenderMonitor) {
				smsList.add(smsMessage);
				smsSenderMonitor.notifyAll();
			}
		}
	}

}
