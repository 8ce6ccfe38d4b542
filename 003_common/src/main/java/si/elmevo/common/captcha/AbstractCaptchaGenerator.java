/*
 * Supplies random captcha text and default options, leaving only the rendering from given text and
 * options to subclasses. Every convenience overload ends in the abstract two-argument method.
 */
package si.elmevo.common.captcha;

import java.security.SecureRandom;
import java.util.Random;

public abstract class AbstractCaptchaGenerator implements CaptchaGenerator {

	private Random random = new SecureRandom();

	private int randomTextSize = 5;
	/**
	 * The default alphabet leaves out the letters O and Q and the digit 0.
	 */
	private char[] characters = "ABCDEFGHIJKLMNPRSTUVWXYZ123456789".toCharArray();

	public void setRandomTextSize(int randomTextSize) {
		this.randomTextSize = randomTextSize;
	}

	public void setCharacters(String characters) {
		this.characters = characters.toCharArray();
	}

	@Override
	public Captcha generateCaptcha() {
		return generateCaptcha(new CaptchaGenerationOptions());
	}

	@Override
	public Captcha generateCaptcha(CaptchaGenerationOptions options) {
		StringBuilder text = new StringBuilder(randomTextSize);
		for (int i = 0; i < randomTextSize; i++) {
			// Each position is drawn independently; with the defaults that is 5 picks from 33
			// symbols.
			text.append(characters[random.nextInt(characters.length)]);
		}
		return generateCaptcha(text.toString(), options);
	}

	@Override
	public Captcha generateCaptcha(String text) {
		return generateCaptcha(text, new CaptchaGenerationOptions());
	}

	@Override
	public abstract Captcha generateCaptcha(String text, CaptchaGenerationOptions options);
}
