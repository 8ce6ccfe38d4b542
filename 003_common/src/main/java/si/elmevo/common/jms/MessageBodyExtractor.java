/*
 * Contract for turning a received JMS message into the value a caller gets back.
 */
package si.elmevo.common.jms;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MessageBodyExtractor {

	public Object getMessageBody(Message message) throws JMSException;
}
