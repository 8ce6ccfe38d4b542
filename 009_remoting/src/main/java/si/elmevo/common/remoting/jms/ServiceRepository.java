package si.elmevo.common.remoting.jms;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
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
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Repository of publicated services. Clients can look up published services
 * from service repository.
 * 
 */
public class ServiceRepository implements InitializingBean, DisposableBean {

	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(ServiceRepository.class);

	/** Connection factory. */
	private ConnectionFactory connectionFactory;

	/** JMS topic used for service info requests. */
	private String serviceInfoTopic;

	/** Service info response timeout. */
	private int responseTimeout = 30000;

	/** Definition of published services. */
	private List<ServiceExporter> serviceExporters;

	/** Jms connection. */
	private Connection connection;

	/** Jms session. */
	private Session session;

	/** Jms session used for service info requests. */
	private Session requestSession;

	/** Jms service info destination. */
	private Destination serviceInfoDestination;

	/** Jms service info message producer. */
	private MessageProducer serviceInfoProducer;

	/** Jms service info message consumer. */
	private MessageConsumer serviceInfoMessageConsumer;

	/** Jms service info reply producer. */
	private MessageProducer serviceInfoReplyProducer;

	/** Jms service info response destination. */
	private TemporaryQueue responseDestination;

	/** Jms response consumer. */
	private MessageConsumer responseConsumer;

	/** Service data list. */
	private List<ServiceData> serviceDatas;

	/** Message map. */
	private Map<String, Message> messages = new HashMap<String, Message>();

	/** Setter for connection factory. */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	/** Getter for connection factory. */
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/** Setter for service info topic. */
	public void setServiceInfoTopic(String serviceInfoTopic) {
		this.serviceInfoTopic = serviceInfoTopic;
	}

	/** Setter for response timeout. */
	public void setResponseTimeout(int responseTimeout) {
		this.responseTimeout = responseTimeout;
	}

	/** Setter for service exporters. */
	public void setServiceExporters(List<ServiceExporter> serviceExporters) {
		this.serviceExporters = serviceExporters;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		if (connectionFactory == null) {
			throw new IllegalArgumentException(
					"Property 'connectionFactory' is required");
		} else if (serviceInfoTopic == null) {
			throw new IllegalArgumentException(
					"Property 'serviceInfoTopic' is required");
		}

		// The connection is started before any consumer exists, so the listeners receive messages
		// as soon as they are registered.
		connection = connectionFactory.createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Requests use their own session. findService synchronizes on it because a JMS session
		// must not be used by several threads at once.
		requestSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

		// Replies come back to this instance alone, on a temporary queue that lives only as long
		// as the connection.
		responseDestination = session.createTemporaryQueue();

		// Every repository subscribed to this topic receives each lookup request.
		serviceInfoDestination = session.createTopic(serviceInfoTopic);
		serviceInfoProducer = requestSession.createProducer(serviceInfoDestination);
		serviceInfoProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		serviceInfoProducer.setPriority(1);
		// The time to live equals the response timeout. An unanswered request therefore expires no
		// later than the waiter gives up.
		serviceInfoProducer.setTimeToLive(responseTimeout);

		responseConsumer = session.createConsumer(responseDestination);
		responseConsumer.setMessageListener(new MessageListener() {
			@Override
			public void onMessage(Message message) {
				log.trace("Service info response received: {}", message);
				processServiceInfoResponse(message);
			}
		});

		// Only a repository with exporters answers requests. Without them it can only look
		// services up.
		if (serviceExporters != null && !serviceExporters.isEmpty()) {

			// The producer has no fixed destination. Each reply goes to the JMSReplyTo of its
			// request.
			serviceInfoReplyProducer = session.createProducer(null);
			serviceInfoReplyProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			serviceInfoReplyProducer.setPriority(1);
			serviceInfoReplyProducer.setTimeToLive(responseTimeout);

			// Exporter data is copied once at startup. Exporters changed later are not advertised.
			serviceDatas = new LinkedList<ServiceData>();
			for (ServiceExporter serviceExporter : serviceExporters) {
				serviceDatas.add(new ServiceData(serviceExporter
						.getInterfaceClass(), serviceExporter.getVersion(),
						serviceExporter.getQueue()));
			}

			serviceInfoMessageConsumer = session
					.createConsumer(serviceInfoDestination);
			serviceInfoMessageConsumer.setMessageListener(new MessageListener() {
				@Override
				public void onMessage(Message message) {
					log.trace("Service info request received: {}", message);
					processServiceInfoReqeust(message);
				}
			});

		}
	}

	@Override
	public void destroy() throws Exception {

		try {
			// Each close sits in its own try, so one failure does not skip the rest. With no
			// exporters, the reply producer and request consumer are null and are skipped the same
			// way.
			serviceInfoReplyProducer.close();
		} catch (Exception e) {
			// NO OP
		}

		try {
			serviceInfoMessageConsumer.close();
		} catch (Exception e) {
			// NO OP
		}

		try {
			responseConsumer.close();
		} catch (Exception e) {
			// NO OP
		}

		try {
			// The queue is deleted only after its consumer is closed. JMS refuses to delete a
			// temporary queue that still has consumers.
			responseDestination.delete();
		} catch (Exception e) {
			// NO OP
		}

		try {
			serviceInfoProducer.close();
		} catch (Exception e) {
			// NO OP
		}

		try {
			requestSession.close();
		} catch (Exception e) {
			// NO OP
		}

		try {
			session.close();
		} catch (Exception e) {
			// NO OP
		}

		try {
			connection.close();
		} catch (Exception e) {
			// NO OP
		}

	}

	/**
	 * Find service by class and version containing in service data.
	 * 
	 * @param className Service class.
	 * @param version Service version.
	 */
	public ServiceData findService(String className, String version) {

		// This stays null if generating the id fails. Removing null then leaves every pending
		// entry untouched.
		String correlationId = null;

		try {

			ServiceData serviceData = new ServiceData(className, version, null);
			log.trace("Service data search filder: {}", serviceData);

			synchronized (requestSession) {
				ObjectMessage message = requestSession.createObjectMessage(serviceData);
				message.setJMSReplyTo(responseDestination);

				// The id is registered before sending, so a fast reply is stored rather than
				// dropped as unknown.
				correlationId = generateId();
				message.setJMSCorrelationID(correlationId);

				serviceInfoProducer.send(message);
			}

			// This blocks for up to responseTimeout ms. The reply must be an ObjectMessage holding
			// ServiceData.
			ObjectMessage responseMessage = (ObjectMessage) getMessage(correlationId);
			log.trace("Response message: {}", responseMessage);

			ServiceData responseServiceData = (ServiceData) responseMessage
					.getObject();
			log.trace("Response service data: {}", responseServiceData);

			return responseServiceData;

		} catch (Exception e) {
			// On timeout or any other failure the pending entry is removed, so a late reply is
			// ignored and the caller gets null.
			clearMessageId(correlationId);
			log.error("Error searching for service", e);
			return null;
		}

	}

	/** Generate new unique message id. */
	private String generateId() {

		// A null value marks a request as pending. Up to 1000 UUIDs are tried before giving up.
		for (int i = 0; i < 1000; i++) {

			String id = UUID.randomUUID().toString();

			synchronized (messages) {
				if (!messages.containsKey(id)) {
					messages.put(id, null);
					return id;
				}
			}

		}

		throw new RuntimeException("Error while generating CorrelationId");

	}

	/** Clear temporary message hash for given id. */
	private void clearMessageId(String correlationId) {
		synchronized (messages) {
			messages.remove(correlationId);
		}
	}

	/** Process service info response message. */
	private void processServiceInfoResponse(Message message) {

		try {

			String correlationId = message.getJMSCorrelationID();

			if (correlationId == null || correlationId.isEmpty()) {
				throw new RuntimeException("CorrelationId not present");
			}

			synchronized (messages) {
				// Replies for unknown or already collected ids are dropped. A second reply that
				// arrives before the waiter wakes replaces the first.
				if (messages.containsKey(correlationId)) {
					messages.put(correlationId, message);
					messages.notifyAll();
				}
			}

		} catch (Exception e) {
			log.error("Error procesing service info response", e);
		}

	}

	/**
	 * Returns reply for given request correlation id waiting for timeout
	 * specified. Response is retrieved in thread responseConsumer listens to.
	 * 
	 * @param correlationId Used to map reqeust to corresponding response.
	 */
	private Message getMessage(String correlationId) {

		if (responseTimeout > 0) {

			// For example, with a 30000 ms timeout the deadline is now plus 30 s. The remaining
			// time is recomputed after every wakeup.
			long timeoutTime = System.currentTimeMillis() + responseTimeout;

			synchronized (messages) {

				while (messages.get(correlationId) == null) {

					// A key that is present with a null value means the request is still pending.
					// A missing key means it was cleared.
					if (messages.containsKey(correlationId)) {

						long remaining = timeoutTime - System.currentTimeMillis();
						if (remaining <= 0) {
							throw new RuntimeException("Response timeout expired");
						}

						try {
							messages.wait(remaining);
						} catch (Exception e) {
							// NO OP
						}

					} else {
						throw new RuntimeException("Reqeust message was cleared");
					}

				}

				// Removing the entry frees the id, and any later reply for it is dropped.
				return messages.remove(correlationId);

			}

		} else {

			// A timeout of zero or less waits without limit.
			synchronized (messages) {

				while (messages.get(correlationId) == null) {

					if (messages.containsKey(correlationId)) {

						try {
							messages.wait();
						} catch (Exception e) {
							// NO OP
						}

					} else {
						throw new RuntimeException("Reqeust message was cleared");
					}

				}

				return messages.remove(correlationId);

			}

		}

	}

	/**
	 * Processes reply to service data request. Reply contains service data for
	 * requested service if server contains any such service.
	 */
	private void processServiceInfoReqeust(Message message) {

		try {

			ObjectMessage objectMessage = (ObjectMessage) message;

			String correlationId = message.getJMSCorrelationID();
			log.trace("CorrelationId: [{}]", correlationId);

			if (correlationId == null || correlationId.isEmpty()) {
				throw new RuntimeException("CorrelationId not present");
			}

			ServiceData lookingForServiceData = (ServiceData) objectMessage
					.getObject();
			log.trace("Looking for service data: {}", lookingForServiceData);

			// The first exporter whose class name and version both match answers the request. If
			// none matches, nothing is sent and the requester waits until its timeout.
			for (ServiceData serviceData : serviceDatas) {

				if (lookingForServiceData.getClassName().equals(
						serviceData.getClassName())
						&& lookingForServiceData.getVersion().equals(
								serviceData.getVersion())) {

					Message responseMessage = session
							.createObjectMessage(serviceData);
					responseMessage.setJMSCorrelationID(correlationId);

					log.trace("Sending service info response message: {}",
							responseMessage);

					serviceInfoReplyProducer.send(message.getJMSReplyTo(),
							responseMessage);

					break;

				}

			}

		} catch (Exception e) {
			// Failures here are logged only at trace level.
			log.trace("Error processing message", e);
		}

	}

}
