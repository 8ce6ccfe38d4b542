/*
 * Sends messages to one queue or topic through a single connection, session and producer, opened
 * in afterPropertiesSet and kept until destroy. Callers supply a MessageCreator that builds the
 * message in that shared session. send holds the object's lock for both creation and sending, so
 * concurrent callers take turns. afterPropertiesSet must run before send, and destroy closes the
 * producer, session and connection in that order.
 */
package si.elmevo.common.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class JmsMessageSenderImpl implements JmsMessageSender, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(JmsMessageSenderImpl.class);

    private ConnectionFactory connectionFactory;

    private String destination;

    /**
     * Only QUEUE and TOPIC are accepted at initialization.
     */
    private SourceType destinationType = SourceType.QUEUE;

    /**
     * Messages are non-persistent unless a DeliveryMode constant is set here.
     */
    private int deliveryMode = DeliveryMode.NON_PERSISTENT;

    /**
     * Priority and time-to-live are applied only when above zero; the default -1, or 0, leaves the
     * producer's own defaults.
     */
    private int priority = -1;

    private int timeToLive = -1;

    /**
     * Passed to createSession together with AUTO_ACKNOWLEDGE.
     */
    private boolean transacted = false;

    private Connection connection;

    private Session session;

    private MessageProducer messageProducer;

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

    public SourceType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(SourceType destinationType) {
        this.destinationType = destinationType;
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

    public boolean isTransacted() {
        return transacted;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        log.debug("Initializing message sender");

        if (getConnectionFactory() == null) {
            throw new IllegalArgumentException("Property 'connectionFactory' is required");
        }
        if (getDestination() == null) {
            throw new IllegalArgumentException("Property 'destination' is required");
        }
        if (getDestinationType() == null) {
            throw new IllegalArgumentException("Property 'destinationType' is required");
        }

        connection = getConnectionFactory().createConnection();
        connection.start();

        // This one session serves every send for the bean's lifetime.
        session = connection.createSession(isTransacted(), Session.AUTO_ACKNOWLEDGE);
        Destination destinationObject;
        // The name is resolved by type: QUEUE gives a queue and TOPIC a topic; any other value
        // fails initialization after the connection is already open.
        if (getDestinationType() == SourceType.QUEUE) {
            destinationObject = session.createQueue(getDestination());
        } else if (getDestinationType() == SourceType.TOPIC) {
            destinationObject = session.createTopic(getDestination());
        } else {
            throw new IllegalArgumentException("Unsupported destination type " + getDestinationType());
        }
        messageProducer = session.createProducer(destinationObject);

        messageProducer.setDeliveryMode(getDeliveryMode());
        if (getPriority() > 0) {
            messageProducer.setPriority(getPriority());
        }
        if (getTimeToLive() > 0) {
            messageProducer.setTimeToLive(getTimeToLive());
        }
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        // Each close is attempted separately and its failure ignored, so the connection is closed
        // even when the producer or session fails to close.
        try {
            messageProducer.close();
        } catch (Exception e) {
        }
        try {
            session.close();
        } catch (Exception e) {
        }
        try {
            connection.close();
        } catch (Exception e) {
        }
    }

    public void send(MessageCreator messageCreator) throws JMSException {
        // JMS sessions are meant for one thread at a time, so building the message with the shared
        // session and sending it happen under one lock.
        synchronized (this) {
            Message message = messageCreator.createMessage(session);
            messageProducer.send(message);
        }
    }

}
