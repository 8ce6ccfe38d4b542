package si.elmevo.common.remoting.jms;

import org.springframework.jms.listener.AbstractMessageListenerContainer;
import org.springframework.jms.remoting.JmsInvokerServiceExporter;

/**
 * Service exporter configuration class.
 * 
 */
public class ServiceExporter {

	/** JMS service exporter. */
	private JmsInvokerServiceExporter jmsInvokerServiceExporter;

	/** Message listener container. */
	private AbstractMessageListenerContainer messageListenerContainer;

	/** Version. */
	private String version;

	/** Setter for service exporter. */
	public void setJmsInvokerServiceExporter(
			JmsInvokerServiceExporter jmsInvokerServiceExporter) {
		this.jmsInvokerServiceExporter = jmsInvokerServiceExporter;
	}

	/** Setter for message listener container. */
	public void setMessageListenerContainer(
			AbstractMessageListenerContainer messageListenerContainer) {
		this.messageListenerContainer = messageListenerContainer;
	}

	/** Getter for version. */
	public String getVersion() {
		return version;
	}

	/** Setter for version. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** Getter for service interface class. */
	public String getInterfaceClass() {
		// This name, together with the version, is the key a client's lookup must match exactly.
		return jmsInvokerServiceExporter.getServiceInterface().getName();
	}

	/** Getter for queue name. */
	public String getQueue() {
		// Clients send their invocations to this destination name, taken from the listener
		// container.
		return messageListenerContainer.getDestinationName();
	}

}
