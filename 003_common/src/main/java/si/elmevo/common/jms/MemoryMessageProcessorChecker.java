/*
 * Remembers the IDs of recently checked messages in memory and reports whether a message's ID has
 * been seen, keeping at most maxMessages IDs (10000 by default).
 */
package si.elmevo.common.jms;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;

public class MemoryMessageProcessorChecker implements MessageProcessorChecker {

    private int maxMessages;

    /**
     * The set answers lookups; the list keeps arrival order, newest first, for eviction.
     */
    private Set<String> messageIdSet = new HashSet<String>();

    private LinkedList<String> messageIdList = new LinkedList<String>();

    public MemoryMessageProcessorChecker() {
        this(10000);
    }

    public MemoryMessageProcessorChecker(int maxMessages) {
        this.maxMessages = maxMessages;
    }

    public synchronized boolean wasMessageAlreadyProcessed(Message message) {
        try {
            String messageId = message.getJMSMessageID();
            if (messageIdSet.contains(messageId)) {
                return true;
            }
            messageIdSet.add(messageId);
            messageIdList.addFirst(messageId);
            // Example with maxMessages 2: after A, B and C the list is C, B and A is evicted, so A
            // would count as new again.
            while (messageIdList.size() > maxMessages) {
                String removed = messageIdList.removeLast();
                messageIdSet.remove(removed);
            }
            return false;
        } catch (JMSException e) {
            throw new RuntimeException("Error checking if message is i", e);
        }
    }

}
