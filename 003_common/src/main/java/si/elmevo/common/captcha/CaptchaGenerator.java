package si.elmevo.common.captcha;

import java.util.Map;

public interface CaptchaGenerator {

	public Captcha generateCaptcha();

	public Captcha generateCaptcha(String text);

	public Captcha generateCaptcha(Map<String, Object> options);

	public Captcha generateCaptcha(String text, Map<String, Object> options);
}
