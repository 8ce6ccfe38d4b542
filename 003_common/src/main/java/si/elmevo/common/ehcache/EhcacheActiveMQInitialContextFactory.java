/*
 * Builds a JNDI context that binds at most four objects under names read from the environment: a
 * topic connection factory, a topic, a queue connection factory and a queue. Each name is
 * optional, and its object is created only when the name is present, so a missing key simply
 * leaves that binding out. The bindings are gathered in a map and passed with the environment to
 * the inherited createContext, whose context is returned.
 */
package si.elmevo.common.ehcache;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhcacheActiveMQInitialContextFactory extends
		ActiveMQInitialContextFactory {

	private static final Logger log = LoggerFactory.getLogger(EhcacheActiveMQInitialContextFactory.class);
	
    /**
     * Derived from ActiveMQInitialContextFactory, but intended for use with Ehcache
     * @param environment the environment, must not be <code>null</code>
     * @return the context
     * @throws NamingException if JNDI exception occurs creating context or invalid URL is provided in properties
     */
    public Context getInitialContext(Hashtable environment) throws NamingException {
    	if (log.isDebugEnabled()) {
            log.debug("Environment: {}", environment);
        }
        // A ConcurrentHashMap rejects null keys and values, which is why every put below sits
        // behind a null check on its name.
        Map<String, Object> data = new ConcurrentHashMap<String, Object>();
        // Values are cast to String, so a non-String entry under any of these keys ends in a
        // ClassCastException rather than a NamingException.
        final String providerURL = (String) environment.get(Context.PROVIDER_URL);
        final String topicFactoryBindingName = (String) environment.get("replicationTopicConnectionFactoryBindingName");
        final String topicBindingName = (String) environment.get("replicationTopicBindingName");
        final String queueFactoryBindingName = (String) environment.get("getQueueConnectionFactoryBindingName");
        final String queueBindingName = (String) environment.get("getQueueBindingName");
        
        if (log.isDebugEnabled()) {
            log.debug("ProviderURL: {}", providerURL);
            log.debug("TopicFactoryBindingName: {}", topicFactoryBindingName);
            log.debug("TopicBindingName: {}", topicBindingName);
            log.debug("QueueFactoryBindingName: {}", queueFactoryBindingName);
            log.debug("QueueBindingName: {}", queueBindingName);
        }
        try {
        	if (topicFactoryBindingName != null) {
        		// Both connection factories are created from the same environment, so they share
        		// its provider URL and other settings. Any failure is logged with its cause and
        		// rethrown as a NamingException that carries only the message.
        		data.put(topicFactoryBindingName, createConnectionFactory(environment));
        	}
        } catch (Exception e) {
            log.error("Error creating topic connection factory", e);                            
            throw new NamingException("Error initialisating topic ConnectionFactory");
        }
        if (topicBindingName != null) {
        	// The topic's physical name is the binding name itself, e.g. a binding name of
        	// cacheTopic yields a topic also named cacheTopic.
        	data.put(topicBindingName, createTopic(topicBindingName));
        }
        try {
        	if (queueFactoryBindingName != null) {
        		data.put(queueFactoryBindingName, createConnectionFactory(environment));
        	}
        } catch (Exception e) {
        	log.error("Error creating queue connection factory", e);
        	throw new NamingException("Error initialisating topic ConnectionFactory");
        }
        if (queueBindingName != null) {
        	data.put(queueBindingName, createQueue(queueBindingName));
        }
        return createContext(environment, data);
    }	
}
