package si.elmevo.common.smssender;

/**
 * Defines base methods for sending sms messages.
 */
public interface SmsSender {

	/**
	 * Sends sms message.
	 * 
	 * @param smsMessage
	 *            Sms message to send
	 * @return Send sms response.
	 */
	public SmsMessageResponse sendSmsMessage(SmsMessage smsMessage);

	/**
	 * Sends sms message in background.
	 * 
	 * @param smsMessage
	 *            Sms message to send
	 */
	public void sendSmsMessageInBackground(SmsMessage smsMessage);

}
