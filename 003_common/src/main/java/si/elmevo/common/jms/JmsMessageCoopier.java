/*
 * Builds a copy of a message within the given session, for resending.
 */
package si.elmevo.common.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public interface JmsMessageCoopier {

    Message copyMessage(Session session, Message message) throws JMSException;

}
