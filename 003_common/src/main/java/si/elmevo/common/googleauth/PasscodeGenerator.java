package si.elmevo.common.googleauth;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time codes of the authenticator apps (RFC 6238): HMAC-SHA1 over the number of
 * 30-second intervals since the epoch, 6 digits, with a Base32 secret.
 */
public class PasscodeGenerator {

	private static final int INTERVAL_SECONDS = 30;
	private static final int PASS_CODE_MODULO = 1000000;

	private final byte[] key;

	public PasscodeGenerator(String secret) throws DecodingException {
		Base32 base32 = new Base32();
		// Rejected up front, so a bad secret fails here and not at the first code check.
		if (!base32.isInAlphabet(secret))
			throw new DecodingException("Secret is not Base32");
		key = base32.decode(secret);
	}

	/**
	 * Accepts the code of the current interval or of up to the given number of intervals before
	 * and after it.
	 */
	public boolean verifyTimeoutCode(String code, int pastIntervals, int futureIntervals) throws GeneralSecurityException {
		// Counter is whole 30-second intervals since the epoch; 95 seconds after it gives 3.
		long interval = System.currentTimeMillis() / 1000 / INTERVAL_SECONDS;
		// With 1 past and 1 future interval three codes are tried, about 30 seconds of clock drift
		// each way.
		for (long i = interval - pastIntervals; i <= interval + futureIntervals; i++) {
			if (generateResponseCode(i).equals(code))
				return true;
		}
		return false;
	}

	/**
	 * The code for one counter value (RFC 4226 dynamic truncation).
	 */
	String generateResponseCode(long state) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		// Counter as 8 big-endian bytes, the order ByteBuffer writes by default.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(state).array());
		// Low 4 bits of the last byte give offset 0 to 15; SHA-1 has 20 bytes, so offset + 3 stays
		// inside.
		int offset = hash[hash.length - 1] & 0xF;
		// The top bit is masked off so the 31-bit value is never negative.
		int truncated = ((hash[offset] & 0x7F) << 24) | ((hash[offset + 1] & 0xFF) << 16)
				| ((hash[offset + 2] & 0xFF) << 8) | (hash[offset + 3] & 0xFF);
		// Last six decimal digits, zero-padded: 1234567 gives "234567", 42 gives "000042".
		return String.format("%06d", truncated % PASS_CODE_MODULO);
	}

}
