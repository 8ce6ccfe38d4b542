/*
 * Sends one message that the given MessageCreator builds.
 */
package si.elmevo.common.jms;

import javax.jms.JMSException;

public interface JmsMessageSender {

    void send(MessageCreator messageCreator) throws JMSException;

}
