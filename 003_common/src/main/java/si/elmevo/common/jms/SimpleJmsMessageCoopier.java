/*
 * Builds a new message in the given session that copies a text, bytes, map or object message's
 * body plus five JMS headers, so a received message can be sent again through another session. The
 * copy is chosen by the source's runtime type, and any other type is rejected before any header is
 * copied.
 */
package si.elmevo.common.jms;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

public class SimpleJmsMessageCoopier implements JmsMessageCoopier {
	@Override
	public Message copyMessage(Session session, Message message) throws JMSException {
		Message result;
		if (message instanceof TextMessage) {
			TextMessage sourceMessage = (TextMessage)message;
			result = session.createTextMessage(sourceMessage.getText());
		} else if (message instanceof BytesMessage) {
			BytesMessage sourceMessage = (BytesMessage)message;
			BytesMessage bytesMessage = session.createBytesMessage();
			// The array is sized from the whole body length, cast to int, and readBytes fills it
			// from the message's current read position.
			byte[] data = new byte[(int)sourceMessage.getBodyLength()];
			sourceMessage.readBytes(data);
			bytesMessage.writeBytes(data);
			result = bytesMessage;
		} else if (message instanceof MapMessage) {
			MapMessage sourceMessage = (MapMessage)message;
			MapMessage mapMessage = session.createMapMessage();
			Enumeration<String> names = sourceMessage.getMapNames();
			// Each map entry is copied by name with getObject/setObject, so values keep their
			// stored primitive or string type.
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				Object value = sourceMessage.getObject(name);
				mapMessage.setObject(name, value);
			}
			result = mapMessage;
		} else if (message instanceof ObjectMessage) {
			ObjectMessage sourceMessage = (ObjectMessage)message;
			Serializable obj = sourceMessage.getObject();
			result = session.createObjectMessage(obj);
		} else {
			// Any message that is none of the four checked types, a StreamMessage or a plain
			// Message for example, ends here with no copy made.
			throw new IllegalArgumentException("Message type not supported: " + message.getClass().getName());
		}
		
		// Only these five headers carry over; the message ID, timestamp, destination, type and any
		// user properties are not copied to the result.
		result.setJMSCorrelationID(message.getJMSCorrelationID());
		result.setJMSDeliveryMode(message.getJMSDeliveryMode());
		result.setJMSExpiration(message.getJMSExpiration());
		result.setJMSPriority(message.getJMSPriority());
		result.setJMSReplyTo(message.getJMSReplyTo());
		return result;
	}
}
