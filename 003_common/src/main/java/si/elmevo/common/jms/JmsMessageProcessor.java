/*
 * Spring calls the setters and then afterPropertiesSet, which opens one JMS connection, starts it
 * and builds the configured number of JmsProcessorInstance listeners on it. Each listener has its
 * own session and consumer on the same queue or topic, and all of them pass messages to the same
 * handler and optional checker. On shutdown, destroy closes every instance first and then the
 * shared connection.
 */
package si.elmevo.common.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;

public class JmsMessageProcessor implements InitializingBean, DisposableBean {

	private static final Logger log = LoggerFactory.getLogger(JmsMessageProcessor.class);

	private ConnectionFactory connectionFactory;
	private String source;
	private SourceType sourceType = SourceType.QUEUE;
	private MessageProcessorChecker messageProcessorChecker = null;
	private MessageHandler messageHandler;

	/**
	 * Replies default to non-persistent. The value -1 for priority and timeToLive means the
	 * producer keeps its own defaults, because each instance applies only values above 0.
	 */
	private int deliveryMode = DeliveryMode.NON_PERSISTENT;
	private int priority = -1;
	private int timeToLive = -1;
	/**
	 * Sets how many JmsProcessorInstance objects, and so how many sessions and consumers, share
	 * one connection; for example, 3 gives three listeners.
	 */
	private int consumers = 1;
	/**
	 * When null, each message is handled on the JMS delivery thread rather than handed off.
	 */
	private TaskExecutor taskExecutor = null;

	private Connection connection;
	private JmsProcessorInstance[] jmsProcessorInstances;

	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	public void setMessageProcessorChecker(MessageProcessorChecker messageProcessorChecker) {
		this.messageProcessorChecker = messageProcessorChecker;
	}

	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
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

	public void setConsumers(int consumers) {
		this.consumers = consumers;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		log.debug("Initializing message processor");
		// All required properties are checked before anything is opened, so a misconfigured bean
		// fails without creating a connection.
		if (connectionFactory == null) 
			throw new IllegalArgumentException("Property 'connectionFactory' is required");
		if (source == null) 
			throw new IllegalArgumentException("Property 'source' is required");
		if (messageHandler == null) 
			throw new IllegalArgumentException("Property 'messageHandler' is required");
		if (consumers < 1) 
			throw new IllegalArgumentException("Property 'consumers' must be higher that 0");

		connection = connectionFactory.createConnection();
		// The connection is started before the listeners are attached, so each consumer receives
		// messages as soon as its listener is set.
		connection.start();

		jmsProcessorInstances = new JmsProcessorInstance[consumers];
		for (int i=0; i<consumers; i++) {
			jmsProcessorInstances[i] = new JmsProcessorInstance(connection, deliveryMode, priority, timeToLive, taskExecutor, source, sourceType, messageProcessorChecker, messageHandler); 
		}
	}

	@Override
	public void destroy() throws Exception {

		log.debug("Closing message processor");
		// Each close failure is swallowed so that the remaining instances and the connection still
		// get closed. The outer try also covers a null array when initialization did not complete.
		try {
			for (int i=0; i<jmsProcessorInstances.length; i++)
				try {jmsProcessorInstances[i].close();} catch (Exception e) {}
		} catch (Exception e) {}
		try { connection.close(); } catch (Exception e) {}
	}

}
