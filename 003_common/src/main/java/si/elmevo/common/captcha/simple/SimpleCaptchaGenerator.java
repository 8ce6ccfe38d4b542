/*
 * Builds a captcha image for a given answer text with the SimpleCaptcha builder, using random
 * colours for the noise lines, the text and a gradient background. Spring sets the optional sizes
 * and colour arrays, then calls afterPropertiesSet to fill any colour list left unset. That call
 * must come before generateCaptcha, which draws from both lists. Each call renders the text with
 * WordRenderer and wraps the answer and the image in the project's own Captcha type.
 */
package si.elmevo.common.captcha.simple;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.captcha.backgrounds.GradiatedBackgroundProducer;
import nl.captcha.gimpy.DropShadowGimpyRenderer;
import nl.captcha.noise.CurvedLineNoiseProducer;
import nl.captcha.noise.StraightLineNoiseProducer;
import nl.captcha.text.producer.TextProducer;

import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.captcha.AbstractCaptchaGenerator;
import si.elmevo.common.captcha.Captcha;
import si.elmevo.common.captcha.CaptchaGenerationOptions;

public class SimpleCaptchaGenerator extends AbstractCaptchaGenerator implements InitializingBean {

	public static final String IMAGE_WIDTH = "IMAGE_WIDTH";
	public static final String IMAGE_HEIGHT = "IMAGE_HEIGHT";
	public static final String FONT_SIZE = "FONT_SIZE";

	private Random random = new Random();

	private Integer defaultImageWidth = 240;
	private Integer defaultImageHeight = 100;

	private List<Color> foregroundColors = null;
	private List<Color> backgroundColors = null;

	public void setDefaultImageHeight(Integer defaultImageHeight) {
		this.defaultImageHeight = defaultImageHeight;
	}

	public void setDefaultImageWidth(Integer defaultImageWidth) {
		this.defaultImageWidth = defaultImageWidth;
	}

	/**
	 * Copies the array into a new list, so later changes to the array do not reach the generator.
	 * A null array throws here.
	 */
	public void setForegroundColors(Color[] foregroundColors) {
		this.foregroundColors = new ArrayList<Color>();
		for (Color c: foregroundColors) {
			this.foregroundColors.add(c);
		}
	}

	public void setBackgroundColors(Color[] backgroundColors) {
		this.backgroundColors = new ArrayList<Color>();
		for (Color c: backgroundColors) {
			this.backgroundColors.add(c);
		}
	}

	/**
	 * Lists already set through the setters are left as they are; only null lists get the
	 * defaults.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		if (foregroundColors == null) {
			foregroundColors = new ArrayList<Color>();
			foregroundColors.add(new Color(0x49001A));
			foregroundColors.add(new Color(0x000649));
			foregroundColors.add(new Color(0x004907));
		}
		if (backgroundColors == null) {
			backgroundColors = new ArrayList<Color>();
			backgroundColors.add(new Color(0xF6D0D0));
			backgroundColors.add(new Color(0xCFC6F6));
			backgroundColors.add(new Color(0xBEE0F6));
			backgroundColors.add(new Color(0xC0F6BB));
			backgroundColors.add(new Color(0xF6E1BE));
		}
	}

	@Override
	public Captcha generateCaptcha(final String text, CaptchaGenerationOptions options) {
		int width = defaultImageWidth;
		int height = defaultImageHeight;

		// Options override the default size.
		if (options.getWidth() != null) {
			width = options.getWidth();
		}

		if (options.getHeight() != null) {
			height = options.getHeight();
		}

		// Returns the caller's text unchanged, so the captcha answer is exactly the text passed
		// in.
		TextProducer textProducer = new TextProducer() {
			@Override
			public String getText() {
				return text;
			}
		};

		// A working copy, so removing the line colours below leaves the configured list intact for
		// later calls and for the pixel noise.
		List<Color> textColors = new ArrayList<Color>(foregroundColors);

		Color line1Color = Color.BLACK; 
		Color line2Color = Color.BLACK; 

		// With three or more colours, the two line colours are removed from the copy, so the text
		// never uses them; with the three defaults, only one colour is left for the text. With
		// fewer colours, the lines pick with replacement and may share the text's colours. An
		// empty list makes nextInt throw.
		if (textColors.size() >= 3) {
			line1Color = textColors.remove(random.nextInt(textColors.size()));
			line2Color = textColors.remove(random.nextInt(textColors.size()));
		} else {
			line1Color = textColors.get(random.nextInt(textColors.size()));
			line2Color = textColors.get(random.nextInt(textColors.size()));
		}

		// The two ends are drawn independently and may be the same colour, which gives a flat
		// background.
		Color bgColor1 = backgroundColors.get(random.nextInt(backgroundColors.size())); 
		Color bgColor2 = backgroundColors.get(random.nextInt(backgroundColors.size())); 

		List<Font> fonts = new ArrayList<Font>();
		fonts.add(new Font("Serif", Font.PLAIN, 45));
		fonts.add(new Font("Dialog", Font.PLAIN, 45));

		// The pixel noise uses the full foreground list, including both line colours. The fonts
		// stay at size 45 whatever the image size.
		nl.captcha.Captcha c = new nl.captcha.Captcha.Builder(width, height)
		.addNoise(new CurvedLineNoiseProducer(line1Color, 10))
		.addNoise(new StraightLineNoiseProducer(line2Color, 5))
		.addText(textProducer, new WordRenderer(textColors, fonts))
		.addNoise(new RandomPixelNoiseProducer(foregroundColors))
		.addBackground(new GradiatedBackgroundProducer(bgColor1, bgColor2))
		.gimp(new DropShadowGimpyRenderer(3, 1))
		.build();

		return new Captcha(c.getAnswer(), c.getImage());
	}

}
