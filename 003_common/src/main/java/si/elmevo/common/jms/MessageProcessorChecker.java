/*
 * Decides whether a message has already been handled, for duplicate filtering.
 */
package si.elmevo.common.jms;

import javax.jms.Message;

public interface MessageProcessorChecker {

    boolean wasMessageAlreadyProcessed(Message message);

}
