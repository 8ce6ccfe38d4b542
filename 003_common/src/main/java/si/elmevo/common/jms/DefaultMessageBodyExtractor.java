/*
 * Turns a received JMS message into a plain Java value chosen by its concrete message type. Bytes
 * become a byte array and a map message becomes a HashMap copy of its entries. Object and text
 * messages yield their payload, a stream message is wrapped as an InputStream that reads it on
 * demand, and any other type yields null.
 */
package si.elmevo.common.jms;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public class DefaultMessageBodyExtractor implements MessageBodyExtractor {

	public Object getMessageBody(Message message) throws JMSException {

		if (message instanceof BytesMessage) {
			// The reported body length sizes the buffer, so the whole body is read in this one
			// call.
			int len = (int) ((BytesMessage) message).getBodyLength();
			byte[] buffer = new byte[len];
			((BytesMessage) message).readBytes(buffer, len);
			return buffer;
		} else if (message instanceof MapMessage) {
			Map<String, Object> data = new HashMap<String, Object>();
			Enumeration<String> enumeration = ((MapMessage) message).getMapNames();
			while (enumeration.hasMoreElements()) {
				String name = enumeration.nextElement();
				Object value = ((MapMessage) message).getObject(name);
				data.put(name, value);
			}
			return data;
		} else if (message instanceof ObjectMessage) {
			return ((ObjectMessage) message).getObject();
		} else if (message instanceof StreamMessage) {
			final StreamMessage streamMessage = (StreamMessage) message;
			// The stream reads from the message lazily, so the message must still be readable
			// while the caller consumes the stream.
			return new java.io.InputStream() {
				@Override
				public int read() throws IOException {
					try {
						// Masking turns a signed byte such as -1 into 255, so only the end of the
						// message (MessageEOFException) returns -1 as InputStream requires.
						return streamMessage.readByte() & 0xFF;
					} catch (MessageEOFException e) {
						return -1;
					} catch (JMSException e) {
						throw new IOException("Error reading from JMS StreamMessage", e);
					}
				}
			};
		} else if (message instanceof TextMessage) {
			return ((TextMessage) message).getText();
		} else {
			return null;
		}
	}
}
