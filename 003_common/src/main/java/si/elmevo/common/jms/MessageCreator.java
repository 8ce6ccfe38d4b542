/*
 * Callback that builds the request message from the session send opened.
 */
package si.elmevo.common.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public interface MessageCreator {

	public Message createMessage(Session session) throws JMSException;
	
}
