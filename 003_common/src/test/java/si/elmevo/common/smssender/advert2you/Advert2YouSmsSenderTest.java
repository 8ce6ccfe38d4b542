/*
 * Runs the SMS sender against a local gateway stub that checks a username and password and queues
 * what it receives. One test sends a message directly and then one in the background, and reads
 * each delivery from the stub's queue as "number:text". The other test uses a wrong password and
 * expects an unsuccessful response carrying the sender's invalid-auth code. Each sender is
 * configured, then initialised, and is destroyed in a finally block.
 */
package si.elmevo.common.smssender.advert2you;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import si.elmevo.common.smssender.SmsMessage;
import si.elmevo.common.smssender.SmsMessageResponse;
import si.elmevo.stubs.sms.SmsGatewayStub;

/** Against the SMS gateway stand-in of stubs/ on 127.0.0.1. */
class Advert2YouSmsSenderTest {

	@Test
	void sendsToTheGatewayAndInBackground() throws Exception {
		// Closing the gateway at the end of the try block releases its port even when an assertion
		// fails.
		try (SmsGatewayStub gateway = new SmsGatewayStub("user", "pass")) {
			Advert2YouSmsSender sender = sender(gateway, "pass");
			try {
				// The direct send returns only after the gateway has answered, so its response can
				// be checked at once; the first message is given id "1".
				SmsMessageResponse response = sender.sendSmsMessage(new SmsMessage("Shop", "38640111222", "Hello"));
				assertTrue(response.isSuccess());
				assertEquals("1", response.getSmsId());
				// poll waits up to 10 seconds and returns null on timeout, which then fails the
				// comparison rather than hanging the test.
				assertEquals("38640111222:Hello", gateway.getReceived().poll(10, TimeUnit.SECONDS));

				// The background send can return before delivery, so the test waits on the stub's
				// queue rather than on a response.
				sender.sendSmsMessageInBackground(new SmsMessage("Shop", "38640333444", "Later"));
				assertEquals("38640333444:Later", gateway.getReceived().poll(10, TimeUnit.SECONDS));
			} finally {
				// destroy runs even after a failed assertion, so whatever the sender uses for
				// background sends is shut down.
				sender.destroy();
			}
		}
	}

	@Test
	void wrongPasswordIsNotSuccessful() throws Exception {
		try (SmsGatewayStub gateway = new SmsGatewayStub("user", "pass")) {
			Advert2YouSmsSender sender = sender(gateway, "wrong");
			try {
				SmsMessageResponse response = sender.sendSmsMessage(new SmsMessage("Shop", "38640111222", "Hello"));
				assertFalse(response.isSuccess());
				// The error code in the response is a string, so the numeric constant is converted
				// before comparing.
				assertEquals(String.valueOf(Advert2YouSmsSender.ERRORCODE_INVALIDAUTH), response.getErrorCode());
			} finally {
				sender.destroy();
			}
		}
	}

	/**
	 * Address, username and password must all be set before afterPropertiesSet, which initialises
	 * the sender from them.
	 */
	private static Advert2YouSmsSender sender(SmsGatewayStub gateway, String password) throws Exception {
		Advert2YouSmsSender sender = new Advert2YouSmsSender();
		sender.setAddress(gateway.getAddress());
		sender.setUsername("user");
		sender.setPassword(password);
		sender.afterPropertiesSet();
		return sender;
	}
}
