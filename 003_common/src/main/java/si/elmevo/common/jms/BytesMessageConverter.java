/*
 * Converts between Java objects and JMS bytes messages by serializing the object into the message
 * body and back, with ObjectUtil doing both directions.
 */
package si.elmevo.common.jms;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.support.converter.MessageConversionException;
import org.springframework.jms.support.converter.MessageConverter;

import si.elmevo.common.utils.ObjectUtil;

public class BytesMessageConverter implements MessageConverter {

    public Object fromMessage(Message message) throws JMSException, MessageConversionException {
        if (message instanceof BytesMessage) {
            BytesMessage bytesMessage = (BytesMessage) message;
            // The body length is cast to int, and the whole body is read into one array in a
            // single call.
            byte[] data = new byte[(int) bytesMessage.getBodyLength()];
            bytesMessage.readBytes(data);

            return ObjectUtil.deserializeObject(data);
        } else {
            // Text, map and all other message types are rejected.
            throw new MessageConversionException("Unsupported message type");
        }
    }

    public Message toMessage(Object object, Session session) throws JMSException, MessageConversionException {
        byte[] data = ObjectUtil.serializeObject(object);

        BytesMessage bytesMessage = session.createBytesMessage();
        bytesMessage.writeBytes(data);
        // Marks the payload type as a message property for receivers.
        bytesMessage.setStringProperty("Content-Type", "application/x-java-serialized-object");
        return bytesMessage;
    }

}
