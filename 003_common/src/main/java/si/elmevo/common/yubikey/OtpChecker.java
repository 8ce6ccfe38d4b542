/*
 * Contract for decoding and checking one one-time code into an OtpCodeData.
 */
package si.elmevo.common.yubikey;

public interface OtpChecker {

	public OtpCodeData checkCode(String otpCode);
}
