/*
 * Forwards messages read from a source queue or topic to a destination queue or topic, possibly on
 * another broker. On initialization it validates its settings, builds a JmsMessageSenderImpl for
 * the destination and a JmsMessageProcessor for the source, and wires them with a handler that
 * copies each received message into the destination session and sends it. Consumer count,
 * duplicate checking and the executor are passed straight to the processor. destroy stops the
 * processor before the sender.
 */
package si.elmevo.common.jms;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;

public class JmsMessageReplicator implements InitializingBean, DisposableBean {

    private ConnectionFactory sourceConnectionFactory;

    private String source;

    /**
     * Both ends default to queues; SourceType also describes the destination kind.
     */
    private SourceType sourceType = SourceType.QUEUE;

    private ConnectionFactory destinationConnectionFactory;

    private String destination;

    private SourceType destinationType = SourceType.QUEUE;

    /**
     * Turns a source message into one for the destination session; when unset, afterPropertiesSet
     * installs a SimpleJmsMessageCoopier.
     */
    private JmsMessageCoopier jmsMessageCoopier;

    private int consumers = 1;

    /**
     * Optional duplicate filter and executor; if left null, they reach the processor as null.
     */
    private MessageProcessorChecker messageProcessorChecker = null;

    private TaskExecutor taskExecutor = null;

    /**
     * Both collaborators are created in afterPropertiesSet and exist only after it has run.
     */
    private JmsMessageProcessor jmsMessageProcessor;

    private JmsMessageSenderImpl jmsMessageSender;

    public ConnectionFactory getSourceConnectionFactory() {
        return sourceConnectionFactory;
    }

    public void setSourceConnectionFactory(ConnectionFactory sourceConnectionFactory) {
        this.sourceConnectionFactory = sourceConnectionFactory;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public ConnectionFactory getDestinationConnectionFactory() {
        return destinationConnectionFactory;
    }

    public void setDestinationConnectionFactory(ConnectionFactory destinationConnectionFactory) {
        this.destinationConnectionFactory = destinationConnectionFactory;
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

    public JmsMessageCoopier getJmsMessageCoopier() {
        return jmsMessageCoopier;
    }

    public void setJmsMessageCoopier(JmsMessageCoopier jmsMessageCoopier) {
        this.jmsMessageCoopier = jmsMessageCoopier;
    }

    public int getConsumers() {
        return consumers;
    }

    public void setConsumers(int consumers) {
        this.consumers = consumers;
    }

    public MessageProcessorChecker getMessageProcessorChecker() {
        return messageProcessorChecker;
    }

    public void setMessageProcessorChecker(MessageProcessorChecker messageProcessorChecker) {
        this.messageProcessorChecker = messageProcessorChecker;
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // All six endpoint properties are checked before any connection is opened, so a missing
        // one fails without leaving resources behind.
        if (getSourceConnectionFactory() == null) {
            throw new IllegalArgumentException("Property \'sourceConnectionFactory\' is required");
        }
        if (getSource() == null) {
            throw new IllegalArgumentException("Property \'source\' is required");
        }
        if (getSourceType() == null) {
            throw new IllegalArgumentException("Property \'sourceType\' is required");
        }

        if (getDestinationConnectionFactory() == null) {
            throw new IllegalArgumentException("Property \'destinationConnectionFactory\' is required");
        }
        if (getDestination() == null) {
            throw new IllegalArgumentException("Property \'destination\' is required");
        }
        if (getDestinationType() == null) {
            throw new IllegalArgumentException("Property \'destinationType\' is required");
        }

        if (getJmsMessageCoopier() == null) {
            setJmsMessageCoopier(new SimpleJmsMessageCoopier());
        }

        // The sender is built and started first, since the handler below sends through it and must
        // not find it null.
        jmsMessageSender = new JmsMessageSenderImpl();
        jmsMessageSender.setConnectionFactory(getDestinationConnectionFactory());
        jmsMessageSender.setDestination(getDestination());
        jmsMessageSender.setDestinationType(getDestinationType());
        jmsMessageSender.afterPropertiesSet();

        jmsMessageProcessor = new JmsMessageProcessor();
        jmsMessageProcessor.setConnectionFactory(getSourceConnectionFactory());
        jmsMessageProcessor.setSource(getSource());
        jmsMessageProcessor.setSourceType(getSourceType());
        // consumers defaults to 1 and is not checked here.
        jmsMessageProcessor.setConsumers(getConsumers());
        jmsMessageProcessor.setMessageProcessorChecker(getMessageProcessorChecker());
        jmsMessageProcessor.setTaskExecutor(getTaskExecutor());
        jmsMessageProcessor.setMessageHandler(new MessageHandler() {
            // Message objects belong to the source session, so the copier recreates the message in
            // the destination session inside the sender's MessageCreator callback; the copier is
            // read anew for each message, not captured once.
            public Message handleMessage(final Session sourceSession, final Message sourceMessage) throws Exception {
                jmsMessageSender.send(new MessageCreator() {
                    public Message createMessage(Session destinationSession) throws JMSException {
                        return getJmsMessageCoopier().copyMessage(destinationSession, sourceMessage);
                    }
                });
                // Returns null; forwarding is the handler's only effect.
                return null;
            }
        });
        // Started last, once the handler and all settings are in place.
        jmsMessageProcessor.afterPropertiesSet();
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {
        // The processor that feeds the sender is stopped first; each step swallows its own
        // failure, so the sender is closed even if stopping the processor throws.
        try {
            jmsMessageProcessor.destroy();
        } catch (Exception e) {
        }
        try {
            jmsMessageSender.destroy();
        } catch (Exception e) {
        }
    }

}
