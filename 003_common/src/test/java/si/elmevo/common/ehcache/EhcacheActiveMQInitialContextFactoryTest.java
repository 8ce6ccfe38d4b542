/*
 * Exercises EhcacheActiveMQInitialContextFactory through a plain JNDI InitialContext. The
 * environment names the factory class, an in-VM ActiveMQ broker URL and the binding names, and
 * lookups of those names must return JMS connection factories and destinations. One test sends a
 * message through both the topic and the queue to prove they work end to end. The other shows that
 * an environment with only the topic names, and no queue names, still builds a context.
 */
package si.elmevo.common.ehcache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Hashtable;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;

/** The JNDI environment Ehcache's JMS replication passes, with an in-VM ActiveMQ broker. */
class EhcacheActiveMQInitialContextFactoryTest {

	/** The broker and the replication topic's names, which every environment here has. */
	private static Hashtable<String, String> topicEnvironment() {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, EhcacheActiveMQInitialContextFactory.class.getName());
		env.put(Context.PROVIDER_URL, "vm://ehcachejndi?broker.persistent=false&broker.useJmx=false");
		// The keys are fixed property names, and the values are the JNDI names that the tests look
		// up.
		env.put("replicationTopicConnectionFactoryBindingName", "topicConnectionFactory");
		env.put("replicationTopicBindingName", "ehcache");
		return env;
	}

	@Test
	void bindingNamesGiveFactoriesAndDestinationsThatCarryMessages() throws Exception {
		Hashtable<String, String> env = topicEnvironment();
		env.put("getQueueConnectionFactoryBindingName", "queueConnectionFactory");
		env.put("getQueueBindingName", "ehcacheGetQueue");
		InitialContext context = new InitialContext(env);

		// Both connections are created before the try, so the finally block closes each of them.
		TopicConnection topicConnection = ((TopicConnectionFactory) context.lookup("topicConnectionFactory")).createTopicConnection();
		QueueConnection queueConnection = ((QueueConnectionFactory) context.lookup("queueConnectionFactory")).createQueueConnection();
		try {
			// The connection must be started before receive can deliver, and the subscriber is
			// created before publishing because a non-durable topic subscriber only gets messages
			// published after it exists.
			topicConnection.start();
			TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = (Topic) context.lookup("ehcache");
			TopicSubscriber subscriber = topicSession.createSubscriber(topic);
			topicSession.createPublisher(topic).publish(topicSession.createTextMessage("put"));
			// receive waits up to 10 000 ms and returns null on timeout, which makes the cast and
			// getText fail the test.
			assertEquals("put", ((TextMessage) subscriber.receive(10000)).getText());

			queueConnection.start();
			QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = (Queue) context.lookup("ehcacheGetQueue");
			queueSession.createSender(queue).send(queueSession.createTextMessage("get"));
			// A queue holds the message until a receiver takes it, so this receiver can be created
			// after the send.
			assertEquals("get", ((TextMessage) queueSession.createReceiver(queue).receive(10000)).getText());
		} finally {
			topicConnection.close();
			queueConnection.close();
		}
	}

	@Test
	void topicOnlyEnvironmentGivesAContext() throws Exception {
		Hashtable<String, String> env = topicEnvironment();
		InitialContext context = new InitialContext(env);
		// The topic found under "ehcache" also carries "ehcache" as its JMS topic name.
		assertEquals("ehcache", ((Topic) context.lookup("ehcache")).getTopicName());
	}
}
