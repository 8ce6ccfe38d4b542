/*
 * Runs an in-VM, non-persistent ActiveMQ broker and tests two things on it. In the first, Spring's
 * JmsInvokerServiceExporter serves a Greeter from queue "remoting.greeter", and the provider and
 * caller repositories share topic "remoting.services". JmsServiceProxyFactoryBean then reaches the
 * Greeter through the caller repository by interface and version "1". The second test round-trips
 * a ServiceData through BytesMessageConverter and checks that a text message is rejected.
 */
package si.elmevo.common.remoting.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jms.listener.SimpleMessageListenerContainer;
import org.springframework.jms.remoting.JmsInvokerServiceExporter;
import org.springframework.jms.support.converter.MessageConversionException;

import si.elmevo.common.remoting.Greeter;
import si.elmevo.common.remoting.GreeterImpl;

/** In-VM ActiveMQ broker; ObjectMessage bodies of these classes need their packages trusted. */
class JmsRemotingTest {

	private static ActiveMQConnectionFactory connectionFactory() {
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
				"vm://remotingtest?broker.persistent=false&broker.useJmx=false");
		// java.lang and java.util cover the Greeter's strings and exceptions, and Spring's
		// remoting support package covers the invocation and result objects the JMS invoker sends.
		connectionFactory.setTrustedPackages(
				List.of("si.elmevo.common", "java.lang", "java.util", "org.springframework.remoting.support"));
		return connectionFactory;
	}

	@Test
	void serviceFoundOnTopicAndCalledOverItsQueue() throws Exception {
		ActiveMQConnectionFactory connectionFactory = connectionFactory();
		JmsInvokerServiceExporter invoker = new JmsInvokerServiceExporter();
		invoker.setService(new GreeterImpl());
		invoker.setServiceInterface(Greeter.class);
		invoker.afterPropertiesSet();
		SimpleMessageListenerContainer container = new SimpleMessageListenerContainer();
		container.setConnectionFactory(connectionFactory);
		// The queue the invoker listens on; started before the provider repository is set up.
		container.setDestinationName("remoting.greeter");
		container.setMessageListener(invoker);
		container.afterPropertiesSet();
		container.start();
		ServiceExporter exporter = new ServiceExporter();
		exporter.setJmsInvokerServiceExporter(invoker);
		exporter.setMessageListenerContainer(container);
		exporter.setVersion("1");
		ServiceRepository providerRepository = new ServiceRepository();
		providerRepository.setConnectionFactory(connectionFactory);
		providerRepository.setServiceInfoTopic("remoting.services");
		providerRepository.setServiceExporters(List.of(exporter));
		providerRepository.afterPropertiesSet();

		ServiceRepository callerRepository = new ServiceRepository();
		callerRepository.setConnectionFactory(connectionFactory);
		callerRepository.setServiceInfoTopic("remoting.services");
		// The caller waits up to 10000 ms for responses, and the proxy below waits the same for
		// each reply.
		callerRepository.setResponseTimeout(10000);
		callerRepository.afterPropertiesSet();
		try {
			JmsServiceProxyFactoryBean factory = new JmsServiceProxyFactoryBean();
			factory.setServiceRepository(callerRepository);
			factory.setServiceInterface(Greeter.class);
			factory.setVersion("1");
			factory.setReceiveTimeout(10000);
			factory.afterPropertiesSet();
			GreeterImpl.assertRemote((Greeter) factory.getObject(), "Bo");
		} finally {
			// Teardown runs in reverse order of setup: caller repository, provider repository,
			// then the listener container.
			callerRepository.destroy();
			providerRepository.destroy();
			container.destroy();
		}
	}

	@Test
	void bytesMessageConverterRoundTrip() throws Exception {
		BytesMessageConverter converter = new BytesMessageConverter();
		Connection connection = connectionFactory().createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("remoting.bytes");
			session.createProducer(queue).send(converter.toMessage(new ServiceData("a.B", "1", "q"), session));
			// receive waits up to 10000 ms for the message just sent.
			ServiceData serviceData = (ServiceData) converter.fromMessage(session.createConsumer(queue).receive(10000));
			assertEquals("a.B", serviceData.getClassName());
			assertEquals("q", serviceData.getQueue());
			// A TextMessage is not a bytes message, so this converter rejects it with
			// MessageConversionException.
			assertThrows(MessageConversionException.class, () -> converter.fromMessage(session.createTextMessage("x")));
		} finally {
			connection.close();
		}
	}

}
