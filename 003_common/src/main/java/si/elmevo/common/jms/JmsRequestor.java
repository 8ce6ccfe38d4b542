/*
 * Sends a request to a named queue and blocks until a reply with the same correlation id arrives
 * on a temporary queue made for that call. Spring must call afterPropertiesSet first to check
 * required properties and open and start the shared connection, and destroy at shutdown to close
 * it. Each send registers an id in the shared messages map, onMessage stores the matching reply
 * there, and getMessage waits on the map's monitor until the reply is stored, the entry is removed
 * or the timeout passes.
 */
package si.elmevo.common.jms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JmsRequestor implements MessageListener, InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(JmsRequestor.class);

	private static final boolean transacted = false;
	private static final int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;

	private ConnectionFactory connectionFactory;
	private String destination;

	private int deliveryMode = DeliveryMode.NON_PERSISTENT;
	/**
	 * Values of 0 or less leave the producer default in place; send only applies positive priority
	 * and timeToLive.
	 */
	private int priority = -1;
	private int timeToLive = -1;
	/**
	 * Milliseconds to wait for a reply; 0 or less waits with no limit.
	 */
	private int responseTimeout = -1;

	private MessageBodyExtractor messageBodyExtractor;
	
	private Connection connection;
	/**
	 * Key absent means not waiting, key with null means waiting, key with a message means the
	 * reply arrived. Every access synchronizes on this map, which is also the wait and notify
	 * monitor.
	 */
	private Map<String, Message> messages = new HashMap<String, Message>();

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public void setDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}
	
	public void setMessageBodyExtractor(MessageBodyExtractor messageBodyExtractor) {
		this.messageBodyExtractor = messageBodyExtractor;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		if (connectionFactory == null) 
			throw new IllegalArgumentException("Property 'connectionFactory' is required");
		if (destination == null)
			throw new IllegalArgumentException("Property 'destination' is required");

		// One connection serves every send; each call opens its own session. Without start,
		// consumers receive no messages.
		connection = connectionFactory.createConnection();
		connection.start();

		if (messageBodyExtractor == null)
			messageBodyExtractor = new DefaultMessageBodyExtractor();
	}

	@Override
	public void destroy() throws Exception {

		try {
			connection.close();
		} catch (Exception e) {}

		// Emptying the map and notifying wakes each blocked getMessage, which then finds its key
		// gone and throws instead of waiting forever.
		synchronized(messages) {
			messages.clear();
			messages.notifyAll();
		}
	}

	public Object send(MessageCreator messageCreator) {

		String correlationId = null;

		Session session = null;
		Destination destinationQueue = null;
		MessageProducer producer = null;
		TemporaryQueue responseDestination = null;
		MessageConsumer responseConsumer = null;

		try {
			session = connection.createSession(transacted, acknowledgeMode);
			destinationQueue = session.createQueue(destination);
			producer = session.createProducer(destinationQueue);
			producer.setDeliveryMode(deliveryMode);
			if (priority > 0)
				producer.setPriority(priority);
			if (timeToLive > 0)
				producer.setTimeToLive(timeToLive);

			// The listener is attached before the request is sent, so an early reply is still
			// delivered.
			responseDestination = session.createTemporaryQueue();

			responseConsumer = session.createConsumer(responseDestination);
			responseConsumer.setMessageListener(this);

			Message message = messageCreator.createMessage(session);
			message.setJMSReplyTo(responseDestination);

			// The id is registered before sending, so onMessage accepts a reply that arrives
			// before getMessage begins waiting.
			correlationId = generateId();
			message.setJMSCorrelationID(correlationId);
			
			log.trace("Sending message: {}", message);
			producer.send(message);

			Message responseMessage = getMessage(correlationId);
			return messageBodyExtractor.getMessageBody(responseMessage);

		} catch (Exception e) {
			log.trace("Error sending message", e);
			// Drops the pending entry; if the failure came before generateId, correlationId is
			// null and removing it changes nothing.
			clearMessageId(correlationId);
			throw new RuntimeException("Error while sending JMS message", e);

		} finally {
			// Each close has its own try so a null or failing resource does not stop the others
			// from being released.
			try {responseConsumer.close();} catch (Exception e) {} 
			try {responseDestination.delete();} catch (Exception e) {} 
			try {producer.close();} catch (Exception e) {}
			try {session.close();} catch (Exception e) {}
		}
	}

	public void onMessage(Message message) {

		try {
			log.trace("JMS message received: {}", message);
			String correlationId = message.getJMSCorrelationID();
			// A reply without an id cannot be matched to any waiting caller.
			if (correlationId == null || correlationId.isEmpty()) 
				throw new RuntimeException("CorrelationId not present");

			synchronized (messages) {
				// Only ids registered by generateId are accepted, so a reply arriving after a
				// timeout or clear is logged and dropped.
				if (messages.containsKey(correlationId)) {
					messages.put(correlationId, message);
					messages.notifyAll();
				} else {
					log.warn("Not waiting for message with CorrelationId [{}]", correlationId);
				}
			}

		} catch (Exception e) {
			log.trace("Error handling message", e);
			throw new RuntimeException("Error handling message");
		}
	}

	private String generateId() {

		// Retries until an unused UUID is found; a repeat is so unlikely that the first pass
		// normally succeeds.
		for (int i=0; i<1000; i++) {
			String correlationId = UUID.randomUUID().toString();
			synchronized(messages) {
				if (!messages.containsKey(correlationId)) {
					// a null value marks a request that is still waiting for its response
					messages.put(correlationId, null);
					return correlationId;
				}
			}
		}
		throw new RuntimeException("Error while generating CorrelationId");
	}

	private void clearMessageId(String correlationId) {
		synchronized(messages) {
			messages.remove(correlationId);
		}
	}

	private Message getMessage(String correlationId) {

		Message message;
		if (responseTimeout > 0) {
			// An absolute deadline means a wakeup for another caller only shortens the next wait:
			// with a 5000 ms timeout, a wakeup after 2000 ms leaves waitTime 3000.
			long waitUntil = System.currentTimeMillis() + responseTimeout;
			synchronized(messages) {
				// notifyAll wakes every waiter, so each rechecks its own entry: null means still
				// pending, a missing key means destroy or a failed send cleared it.
				while (messages.get(correlationId) == null) {
					if (!messages.containsKey(correlationId))
						throw new RuntimeException("Reqeust message was cleared");
					long waitTime = waitUntil - System.currentTimeMillis();
					if (waitTime <= 0)
						throw new RuntimeException("Response timeout expired");
					try { messages.wait(waitTime); } catch (Exception e) {} 
				}
				// Removing the entry frees the id and hands the reply to this caller alone.
				message = messages.remove(correlationId);
			}

		} else {

			synchronized(messages) {
				while (messages.get(correlationId) == null) {
					if (!messages.containsKey(correlationId))
						throw new RuntimeException("Reqeust message was cleared");
					try { messages.wait(); } catch (Exception e) {} 
				}
				message = messages.remove(correlationId);
			}
		}

		return message;
	}
}
