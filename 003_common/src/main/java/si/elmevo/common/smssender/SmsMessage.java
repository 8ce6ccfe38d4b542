/*
 * Immutable sms message with sender, recipient and text set in the constructor; toString includes
 * the full text, so logging it logs the message contents.
 */
package si.elmevo.common.smssender;

/**
 * Sms message to send: sender, recipient and text.
 */
public class SmsMessage {

	private String from;
	private String to;
	private String messageText;

	public SmsMessage(String from, String to, String messageText) {
		this.from = from;
		this.to = to;
		this.messageText = messageText;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMessageText() {
		return messageText;
	}

	@Override
	public String toString() {
		return "SmsMessage [from=" + from + ", to=" + to + ", messageText=" + messageText + "]";
	}

}
