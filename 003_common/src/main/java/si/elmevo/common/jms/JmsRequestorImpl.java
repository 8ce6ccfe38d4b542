/*
 * Performs synchronous request-reply over JMS. Each request goes to a fixed queue with a fresh
 * correlation ID and a temporary reply queue, and the calling thread blocks until a reply with
 * that ID arrives. The shared messages map links the sending threads with onMessage, which runs on
 * the provider's delivery thread. A key mapped to null means a reply is awaited, a message means
 * it has arrived, and a missing key means the request was abandoned or cleared. afterPropertiesSet
 * must run before send, and destroy wakes every waiting caller.
 */
package si.elmevo.common.jms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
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
import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;

import si.elmevo.common.utils.StringUtil;

public class JmsRequestorImpl implements MessageListener, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(JmsRequestorImpl.class);

    private ConnectionFactory connectionFactory;

    private String destination;

    private int deliveryMode = DeliveryMode.NON_PERSISTENT;

    private int priority = -1;

    private int timeToLive = -1;

    /**
     * Milliseconds to wait for a reply; zero or less waits with no limit.
     */
    private int responseTimeout = -1;

    private boolean transacted = false;

    /**
     * Used for both the sending and the reply session.
     */
    private int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;

    /**
     * Defaults to SimpleMessageConverter when unset; only the generic send uses it.
     */
    private MessageConverter messageConverter;

    private Connection connection;

    private Session session;

    /**
     * A separate session holds the reply consumer, since a session with an asynchronous listener
     * delivers on the provider's thread and must not also be used for sending.
     */
    private Session responseSession;

    private MessageProducer messageProducer;

    private TemporaryQueue responseDestination;

    private MessageConsumer responseConsumer;

    /**
     * Maps correlation ID to reply; guarded by its own monitor, which also serves for wait and
     * notify.
     */
    private Map<String, Message> messages = new HashMap<String, Message>();

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.timeToLive = timeToLive;
    }

    public int getResponseTimeout() {
        return responseTimeout;
    }

    public boolean isTransacted() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public void setAcknowledgeMode(int acknowledgeMode) {
        this.acknowledgeMode = acknowledgeMode;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        if (getConnectionFactory() == null) {
            throw new IllegalArgumentException("Property 'connectionFactory' is required");
        }
        if (getDestination() == null) {
            throw new IllegalArgumentException("Property 'destination' is required");
        }

        // The connection is started before the consumer is registered, so replies can be delivered
        // as soon as the listener is set.
        connection = getConnectionFactory().createConnection();
        connection.start();

        if (getMessageConverter() == null) {
            setMessageConverter(new SimpleMessageConverter());
        }

        session = connection.createSession(isTransacted(), acknowledgeMode);
        Destination jmsDestination = session.createQueue(getDestination());
        messageProducer = session.createProducer(jmsDestination);
        messageProducer.setDeliveryMode(getDeliveryMode());
        if (getPriority() > 0) {
            messageProducer.setPriority(getPriority());
        }
        if (getTimeToLive() > 0) {
            messageProducer.setTimeToLive(getTimeToLive());
        }

        // A temporary queue lives as long as the connection and is set as JMSReplyTo on every
        // request, so all replies for this bean arrive on it.
        responseDestination = session.createTemporaryQueue();
        responseSession = connection.createSession(isTransacted(), acknowledgeMode);
        responseConsumer = responseSession.createConsumer(responseDestination);
        responseConsumer.setMessageListener(this);
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        try {
            responseConsumer.close();
        } catch (Exception e) {
        }
        try {
            responseDestination.delete();
        } catch (Exception e) {
        }
        try {
            messageProducer.close();
        } catch (Exception e) {
        }
        try {
            session.close();
        } catch (Exception e) {
        }
        try {
            responseSession.close();
        } catch (Exception e) {
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
        // Emptying the map and notifying wakes every thread in getMessage, which then finds its
        // key gone and throws instead of waiting forever.
        synchronized (messages) {
            messages.clear();
            messages.notifyAll();
        }
    }

    public Message send(MessageCreator messageCreator) {
        String correlationId = UUID.randomUUID().toString();
        try {
            synchronized (messages) {
                // The key is registered before sending, so a reply that arrives quickly is not
                // discarded by onMessage as unknown.
                messages.put(correlationId, null);
            }
            // The session lock serializes message creation and sending across callers, because a
            // JMS session is single-threaded.
            synchronized (session) {
                Message message = messageCreator.createMessage(session);
                message.setJMSReplyTo(responseDestination);
                message.setJMSCorrelationID(correlationId);
                log.trace("Sending message: {}", message);
                messageProducer.send(message);
            }
            // Waits outside the session lock, so other callers can send while this one waits.
            return getMessage(correlationId);
        } catch (Throwable t) {
            // Any failure, including a timeout from getMessage, removes the key so a late reply is
            // logged and dropped, and is rethrown as a RuntimeException.
            log.debug("Error sending message", t);
            clearMessageId(correlationId);
            throw new RuntimeException("Error while sending JMS message", t);
        }
    }

    public <A, B> B send(A data) {
        try {
            final Message message;
            synchronized (session) {
                // Conversion also uses the shared session, so it takes the same lock; the finished
                // message is then handed over through a creator that ignores its session argument.
                message = getMessageConverter().toMessage(data, session);
            }
            Message responseMessage = send(new MessageCreator() {
                public Message createMessage(Session session) throws JMSException {
                    return message;
                }
            });
            // The reply is converted back with the same converter and cast unchecked to the
            // caller's type B; a mismatch surfaces only where the caller uses the result.
            return (B) getMessageConverter().fromMessage(responseMessage);
        } catch (JMSException e) {
            log.debug("Error sending message", e);
            throw new RuntimeException("Error while sending JMS message", e);
        } catch (MessageConversionException e) {
            log.debug("Error sending message", e);
            throw new RuntimeException("Error while sending JMS message", e);
        }
    }

    public void onMessage(Message message) {
        try {
            log.trace("JMS message received: {}", message);
            String correlationId = message.getJMSCorrelationID();
            // A reply without a correlation ID cannot be matched and is rejected.
            if (StringUtil.isEmpty(correlationId)) {
                throw new RuntimeException("CorrelationId not present");
            }
            synchronized (messages) {
                // Only a pending key is filled; replies for timed-out, failed or unknown requests
                // are logged and dropped. notifyAll wakes all waiters, and each rechecks its own
                // key.
                if (messages.containsKey(correlationId)) {
                    messages.put(correlationId, message);
                    messages.notifyAll();
                } else {
                    log.warn("Discarding response message with CorrelationId [{}]", correlationId);
                }
            }
        } catch (Exception e) {
            log.debug("Error handling response message", e);
            throw new RuntimeException("Error handling message");
        }
    }

    private void clearMessageId(String correlationId) {
        synchronized (messages) {
            messages.remove(correlationId);
        }
    }

    private Message getMessage(String correlationId) {
        // Example: a 5000 ms timeout sets a deadline 5 s ahead; each wake-up, including those for
        // other replies, recomputes the remaining time from that deadline instead of restarting
        // the full wait.
        if (responseTimeout > 0) {
            long waitUntil = System.currentTimeMillis() + responseTimeout;
            synchronized (messages) {
                while (messages.get(correlationId) == null) {
                    // A missing key means destroy has cleared the map.
                    if (!messages.containsKey(correlationId)) {
                        throw new RuntimeException("Request message was cleared");
                    }
                    long waitTime = waitUntil - System.currentTimeMillis();
                    if (waitTime <= 0) {
                        throw new RuntimeException("Response timeout expired");
                    }
                    // An interrupt is ignored and the loop waits again.
                    try {
                        messages.wait(waitTime);
                    } catch (Exception e) {
                    }
                }
                // Removing the entry both returns the reply and frees the key.
                return messages.remove(correlationId);
            }
        } else {
            synchronized (messages) {
                while (messages.get(correlationId) == null) {
                    if (!messages.containsKey(correlationId)) {
                        throw new RuntimeException("Request message was cleared");
                    }
                    try {
                        messages.wait();
                    } catch (Exception e) {
                    }
                }
                return messages.remove(correlationId);
            }
        }
    }

}
