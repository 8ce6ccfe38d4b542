/*
 * Starts an in-VM broker with no persistence, shared by both tests, and an echo processor on the
 * queue test.echo that both requestor types talk to. The second test sends a copied ObjectMessage
 * straight to test.copies and reads it back with a plain consumer. It then drives the replicator
 * by sending to test.replicated and reading the forwarded copy from the same consumer. Every bean
 * is configured through its setters, then afterPropertiesSet is called, and destroy is called at
 * the end.
 */
package si.elmevo.common.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.SimpleMessageConverter;

import si.elmevo.common.mail.Attachment;

/** In-VM ActiveMQ broker; ObjectMessage bodies of this project's classes need the trusted package. */
class JmsTest {

	/**
	 * Both fields are set once in startProcessor and are used by every test; the processor stays
	 * up until stopProcessor.
	 */
	private static ActiveMQConnectionFactory connectionFactory;
	private static JmsMessageProcessor processor;

	@BeforeAll
	static void startProcessor() throws Exception {
		connectionFactory = new ActiveMQConnectionFactory("vm://jmstest?broker.persistent=false&broker.useJmx=false");
		connectionFactory.setTrustedPackages(List.of("si.elmevo.common", "java.lang", "java.util"));
		processor = new JmsMessageProcessor();
		processor.setConnectionFactory(connectionFactory);
		processor.setSource("test.echo");
		// answers with the body it gets, prefixed, in the same conversion
		processor.setMessageHandler((session, message) -> {
			// The reply uses the same converter as the request, so a serialized body comes back in
			// a BytesMessage and text comes back as text.
			MessageConverter converter = message instanceof BytesMessage ? new BytesMessageConverter() : new SimpleMessageConverter();
			return converter.toMessage("echo:" + converter.fromMessage(message), session);
		});
		// This is called after every setter, as every bean in these tests is set up.
		processor.afterPropertiesSet();
	}

	@AfterAll
	static void stopProcessor() throws Exception {
		processor.destroy();
	}

	@Test
	void requestorsGetTheProcessorsReply() throws Exception {
		JmsRequestor requestor = new JmsRequestor();
		requestor.setConnectionFactory(connectionFactory);
		requestor.setDestination("test.echo");
		requestor.setResponseTimeout(10000);
		requestor.afterPropertiesSet();
		try {
			// The callback builds the request in the requestor's own session, and the reply comes
			// back as the String "echo:hi".
			assertEquals("echo:hi", requestor.send(session -> session.createTextMessage("hi")));
		} finally {
			requestor.destroy();
		}

		JmsRequestorImpl requestorImpl = new JmsRequestorImpl();
		requestorImpl.setConnectionFactory(connectionFactory);
		requestorImpl.setDestination("test.echo");
		requestorImpl.setResponseTimeout(10000);
		requestorImpl.afterPropertiesSet();
		try {
			String reply = requestorImpl.send("hi");
			assertEquals("echo:hi", reply);
			// bodies as serialized objects in BytesMessages
			requestorImpl.setMessageConverter(new BytesMessageConverter());
			reply = requestorImpl.send(List.of(1, 2));
			assertEquals("echo:[1, 2]", reply);
		} finally {
			requestorImpl.destroy();
		}
	}

	@Test
	void senderAndReplicatorDeliverCopies() throws Exception {
		JmsMessageSenderImpl sender = new JmsMessageSenderImpl();
		sender.setConnectionFactory(connectionFactory);
		sender.setDestination("test.copies");
		sender.afterPropertiesSet();
		JmsMessageReplicator replicator = new JmsMessageReplicator();
		replicator.setSourceConnectionFactory(connectionFactory);
		replicator.setSource("test.replicated");
		replicator.setDestinationConnectionFactory(connectionFactory);
		replicator.setDestination("test.copies");
		replicator.setMessageProcessorChecker(new MemoryMessageProcessorChecker());
		replicator.afterPropertiesSet();
		// Uses a separate connection, so the test reads test.copies with no framework class in
		// between.
		Connection connection = connectionFactory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("test.copies"));

			sender.send(senderSession -> {
				ObjectMessage original = senderSession.createObjectMessage(new Attachment("a.txt", "text/plain", new byte[] { 1, 2 }));
				original.setJMSCorrelationID("c-1");
				// The copy is what gets sent, so the correlation id checked below must survive
				// copying.
				return new SimpleJmsMessageCoopier().copyMessage(senderSession, original);
			});

			// receive returns null after ten seconds with nothing to read, and the next line then
			// fails.
			Message received = consumer.receive(10000);
			assertEquals("c-1", received.getJMSCorrelationID());
			Attachment attachment = (Attachment) ((ObjectMessage) received).getObject();
			assertEquals("a.txt", attachment.getFileName());
			assertEquals(2, attachment.getData().length);

			// A new checker answers false the first time it sees a message and true for the same
			// message after that.
			MemoryMessageProcessorChecker checker = new MemoryMessageProcessorChecker();
			assertFalse(checker.wasMessageAlreadyProcessed(received));
			assertTrue(checker.wasMessageAlreadyProcessed(received));

			// the replicator copies an ordinary message, with no correlation id or reply-to
			session.createProducer(session.createQueue("test.replicated")).send(session.createTextMessage("plain"));
			assertEquals("plain", ((TextMessage) consumer.receive(10000)).getText());
		} finally {
			connection.close();
			sender.destroy();
			replicator.destroy();
		}
	}
}
