/*
 * Produces a captcha from random or given text, with optional generation options.
 */
package si.elmevo.common.captcha;

public interface CaptchaGenerator {

	public Captcha generateCaptcha();

	public Captcha generateCaptcha(String text);

	public Captcha generateCaptcha(CaptchaGenerationOptions options);

	public Captcha generateCaptcha(String text, CaptchaGenerationOptions options);
}
