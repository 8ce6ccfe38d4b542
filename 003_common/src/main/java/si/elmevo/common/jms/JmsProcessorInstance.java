/*
 * Consumes one queue or topic for JmsMessageProcessor and, as the JMS listener, skips messages the
 * optional checker marks as already processed. It requires a correlation id on any message that
 * has a reply-to destination, then runs the handler either inline or on the task executor. A
 * non-null result is sent to the request's JMSReplyTo, carrying the request's correlation id. The
 * session is shared by the delivery thread and executor tasks, so handling and sending are
 * serialized on it.
 */
package si.elmevo.common.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.task.TaskExecutor;

public class JmsProcessorInstance implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(JmsProcessorInstance.class);

	private static final boolean transacted = false;
	/**
	 * With a non-transacted, auto-acknowledge session, a message is acknowledged once onMessage
	 * returns. With an executor, that can happen before the handler has run.
	 */
	private static final int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;

	private TaskExecutor taskExecutor;
	private MessageProcessorChecker messageProcessorChecker;
	private MessageHandler messageHandler;

	private Session session;
	private MessageProducer messageProducer;
	private MessageConsumer messageConsumer;

	public JmsProcessorInstance(
			Connection connection, 
			int deliveryMode, int priority, int timeToLive, 
			TaskExecutor taskExecutor, 
			String source, SourceType sourceType, 
			MessageProcessorChecker messageProcessorChecker, 
			MessageHandler messageHandler) throws Exception {

		this.taskExecutor = taskExecutor;
		this.messageProcessorChecker = messageProcessorChecker;
		this.messageHandler = messageHandler;

		session = connection.createSession(transacted, acknowledgeMode);
		// Any source type other than TOPIC, including null, yields a queue.
		Destination destination = sourceType == SourceType.TOPIC ? session.createTopic(source) : session.createQueue(source);
		// producer without a fixed destination; replies go to each request's JMSReplyTo
		messageProducer = session.createProducer(null);
		messageProducer.setDeliveryMode(deliveryMode);
		// A value of 0 is not applied either; only positive values override the producer's
		// default.
		if (priority > 0)
			messageProducer.setPriority(priority);
		if (timeToLive > 0)
			messageProducer.setTimeToLive(timeToLive);
		messageConsumer = session.createConsumer(destination);
		messageConsumer.setMessageListener(this);
	}

	/**
	 * The consumer is closed first so no further messages arrive, then the producer and the
	 * session. Each failure is ignored so the later closes still run.
	 */
	public void close() {
		try { messageConsumer.close(); } catch (Exception e) {}
		try { messageProducer.close(); } catch (Exception e) {}
		try { session.close(); } catch (Exception e) {}
	}

	public void onMessage(final Message message) {

		try {
			log.trace("JMS message received: {}", message);
			// A duplicate returns normally, so it is acknowledged and dropped without reaching the
			// handler.
			if (messageProcessorChecker != null && messageProcessorChecker.wasMessageAlreadyProcessed(message))
				return;
			final String correlationId = message.getJMSCorrelationID();
			// only a message that asks for a reply needs the correlation id of that reply
			if (message.getJMSReplyTo() != null && (correlationId == null || correlationId.isEmpty())) 
				throw new RuntimeException("CorrelationId not present");

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// A JMS session is not meant for concurrent use, and executor tasks share this
					// one, so the lock serializes the handler and the reply send.
					synchronized (session) {
						try {
							Message responseMessage = messageHandler.handleMessage(session, message);
							// a handler without a reply, such as the replicator's, sends nothing back
							if (responseMessage != null) {
								responseMessage.setJMSCorrelationID(correlationId);
								messageProducer.send(message.getJMSReplyTo(), responseMessage);
							}
						} catch (Exception e) {
							log.error("Error handling message", e);
							// On an executor thread this ends only that task. When run inline, it
							// reaches the outer catch and is rethrown to the JMS provider.
							throw new RuntimeException("Error handling message", e);
						}
					}
				}
			};

			if (taskExecutor != null)
				taskExecutor.execute(runnable);
			else
				runnable.run();

		} catch (Exception e) {
			// Logged only at trace level before being rethrown from onMessage.
			log.trace("Error handling message", e);
			throw new RuntimeException("Error handling message", e);
		}
	}
}
