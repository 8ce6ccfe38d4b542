/*
 * Callback that takes a received message and its session and returns a message.
 */
package si.elmevo.common.jms;

import javax.jms.Message;
import javax.jms.Session;

public interface MessageHandler {

	public Message handleMessage(Session session, Message message) throws Exception;
	
}
