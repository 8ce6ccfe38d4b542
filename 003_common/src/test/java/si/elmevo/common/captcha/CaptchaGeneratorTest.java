package si.elmevo.common.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import si.elmevo.common.captcha.complex.ComplexCaptchaGenerator;
import si.elmevo.common.captcha.simple.SimpleCaptchaGenerator;

class CaptchaGeneratorTest {

	@Test
	void simpleGeneratorDrawsTheAnswer() throws Exception {
		SimpleCaptchaGenerator generator = new SimpleCaptchaGenerator();
		generator.afterPropertiesSet();
		CaptchaGenerationOptions options = new CaptchaGenerationOptions();
		options.setWidth(200);
		options.setHeight(80);
		Captcha captcha = generator.generateCaptcha("AB3KZ", options);
		assertEquals("AB3KZ", captcha.getAnswer());
		assertEquals(200, captcha.getImage().getWidth());
		assertEquals(80, captcha.getImage().getHeight());
		// default size and random text
		Captcha random = generator.generateCaptcha();
		assertEquals(5, random.getAnswer().length());
		assertEquals(240, random.getImage().getWidth());
	}

	@Test
	void complexGeneratorDrawsTheAnswer() {
		CaptchaGenerationOptions options = new CaptchaGenerationOptions();
		options.setWidth(200);
		options.setHeight(80);
		options.setDifficulty(0.5f);
		Captcha captcha = new ComplexCaptchaGenerator().generateCaptcha("AB3KZ", options);
		assertEquals("AB3KZ", captcha.getAnswer());
		assertEquals(200, captcha.getImage().getWidth());
		assertEquals(80, captcha.getImage().getHeight());
	}
}
