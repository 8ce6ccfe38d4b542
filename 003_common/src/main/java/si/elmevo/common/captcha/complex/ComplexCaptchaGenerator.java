/*
 * Renders captcha text into an ARGB image. Every background pixel is first filled with random
 * noise. Each character is then drawn black into its own transparent tile, recoloured pixel by
 * pixel, and pasted left to right. A random boolean picks a dark or bright background, and the
 * glyph pixels favour the opposite colour range. Difficulty, clamped to 0..1, scales how many
 * pixels of each layer take the middle band or the other layer's range.
 */
package si.elmevo.common.captcha.complex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import si.elmevo.common.captcha.AbstractCaptchaGenerator;
import si.elmevo.common.captcha.Captcha;
import si.elmevo.common.captcha.CaptchaGenerationOptions;
import si.elmevo.common.utils.RandomGenerator;
import si.elmevo.common.utils.RandomUtil;

public class ComplexCaptchaGenerator extends AbstractCaptchaGenerator {

	/**
	 * Splits each channel into three bands: dark uses generateInt(100), middle generateInt(100,
	 * 156) and bright generateInt(156, 256).
	 */
	private static final int COLOR_MAX_VALUE = 100;

	private static final String FONT_NAME = "Serif";

	private static final int FONT_STYLE = Font.PLAIN;

	/**
	 * These fractions apply at difficulty 1.0. The BG pair sets the share of background pixels
	 * painted in the glyphs' range (INVERSE) or the middle band (MID), and the FG pair does the
	 * same for glyph pixels.
	 */
	private static final float MAX_INVERSE_BG = 0.35f;

	private static final float MAX_MID_BG = 0.10f;

	private static final float MAX_INVERSE_FG = 0.25f;

	private static final float MAX_MID_FG = 0.08f;

	private RandomGenerator randomGenerator = RandomUtil.getRandomGenerator();

	private int defaultImageWidth = 240;

	private int defaultImageHeight = 100;

	private float defaultDifficulty = 0.85f;

	public int getDefaultImageWidth() {
		return defaultImageWidth;
	}

	public void setDefaultImageWidth(int defaultImageWidth) {
		this.defaultImageWidth = defaultImageWidth;
	}

	public int getDefaultImageHeight() {
		return defaultImageHeight;
	}

	public void setDefaultImageHeight(int defaultImageHeight) {
		this.defaultImageHeight = defaultImageHeight;
	}

	public float getDefaultDifficulty() {
		return defaultDifficulty;
	}

	public void setDefaultDifficulty(float defaultDifficulty) {
		this.defaultDifficulty = defaultDifficulty;
	}

	@Override
	public Captcha generateCaptcha(String text, CaptchaGenerationOptions options) {
		// Each option left null falls back to its default.
		int width = getDefaultImageWidth();
		int height = getDefaultImageHeight();
		float difficulty = getDefaultDifficulty();

		if(options != null && options.getWidth() != null) {
			width = options.getWidth();
		}
		if(options != null && options.getHeight() != null) {
			height = options.getHeight();
		}
		if(options != null && options.getDifficulty() != null) {
			difficulty = options.getDifficulty();
		}
		if(difficulty < 0.0f) {
			difficulty = 0.0f;
		}
		if(difficulty > 1.0f) {
			difficulty = 1.0f;
		}

		boolean darkBackground = randomGenerator.generateBoolean();

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = image.createGraphics();

		// Example: difficulty 0.85 gives midBg 0.085 and inverseBg 0.3825. A draw below 0.085
		// paints a middle colour, 0.085 to 0.3825 the glyphs' range (about 30%), and the rest the
		// background's own range.
		float midBg = MAX_MID_BG * difficulty;
		float inverseBg = midBg + MAX_INVERSE_BG * difficulty;

		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				float f = randomGenerator.generateZeroToOneFloat();

				if(f < midBg) {
					g.setColor(generateMiddleColor());
				} else {
					if (f < inverseBg) {
						if(darkBackground) {
							g.setColor(generateBrightColor());
						} else {
							g.setColor(generateDarkColor());
						}
					} else {
						if (darkBackground) {
							g.setColor(generateDarkColor());
						} else {
							g.setColor(generateBrightColor());
						}
					}
				}

				g.fillRect(x, y, 1, 1);
			}
		}

		// Every character gets an equal slice of the width, so the text must be non-empty for this
		// division.
		int charWidth = width / text.length();

		int leftPos = 0;

		for (char c : text.toCharArray()) {
			// Example: width 240 and 6 chars give charWidth 40 and a tile 32 wide. Each tile
			// starts after a random jitter from generateInt(4), and leftPos then advances by 32 +
			// 4, so the jitter builds up from one character to the next.
			leftPos += randomGenerator.generateInt((int)Math.floor(charWidth * .10f));

			int maxCharWidth = (int)Math.floor(charWidth * .80f);

			BufferedImage charImage = createCharImage(c, maxCharWidth, height, darkBackground, difficulty);

			g.drawImage(charImage, leftPos, 0, null);
			charImage.flush();

			leftPos += maxCharWidth + (int)Math.floor(charWidth * .10f);
		}

		g.dispose();

		return new Captcha(text, image);
	}

	protected BufferedImage createCharImage(char c, int width, int height, boolean darkBackground, float difficulty) {
		String text = String.valueOf(c);

		BufferedImage charImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g = charImage.createGraphics();

		RenderingHints renderingHints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHints.add(new RenderingHints(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY));

		g.setRenderingHints(renderingHints);

		// The font starts at size 50 and shrinks by one until the glyph fits 68% of the tile each
		// way. A 32x100 tile gives a 22x68 limit.
		int maxWidth = Math.round(width * .68f);
		int maxHeight =  Math.round(height * .68f);

		int textSize = 50;
		Font font = new Font(FONT_NAME, FONT_STYLE, textSize);
		FontMetrics fontMetrics = g.getFontMetrics(font);
		int h = fontMetrics.getHeight();
		int w = fontMetrics.stringWidth(text);

		while(w > maxWidth || h > maxHeight) {
			textSize--;
			font = new Font(FONT_NAME, FONT_STYLE, textSize);
			fontMetrics = g.getFontMetrics(font);
			h = fontMetrics.getHeight();
			w = fontMetrics.stringWidth(text);
		}

		int widthSpaceLeft = width - w;
		// Keeps a 10% margin plus a random offset of up to 80% of the spare space. posY is a
		// baseline, which is why h is added to it.
		int posX = Math.round(widthSpaceLeft * .10f) + randomGenerator.generateInt(Math.round(widthSpaceLeft * .80f));

		int heightSpaceLeft = height - h;
		int posY = h + Math.round(heightSpaceLeft * .10f) + randomGenerator.generateInt(Math.round(heightSpaceLeft * .80f));

		// The angle is -20 plus generateInt(40) degrees, turned around the tile centre.
		int rotateAngle = -20 + randomGenerator.generateInt(40);

		g.rotate(Math.toRadians(rotateAngle), charImage.getWidth() / 2f, charImage.getHeight() / 2f);

		g.setFont(font);
		g.setColor(Color.BLACK);

		g.drawString(text, posX, posY);

		g.dispose();

		// Example: at 0.85, midFg is 0.068 and inverseFg 0.2805. About 7% of glyph pixels take the
		// middle band, about 21% the background's range, and the rest the contrasting range.
		float midFg = MAX_MID_FG * difficulty;
		float inverseFg = midFg + MAX_INVERSE_FG * difficulty;

		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				int color = charImage.getRGB(x, y);

				// Any drawn pixel, antialiased edges included, is nonzero and gets recoloured.
				// Pixels left at zero stay transparent, so the background noise shows through.
				if(color != 0) {
					float f = randomGenerator.generateZeroToOneFloat();

					Color useColor;

					if(f < midFg) {
						useColor = generateMiddleColor();
					} else {
						if (f < inverseFg) {
							// On a dark background the inverse glyph pixels are dark, blending
							// with it, while the default ones are bright.
							if(darkBackground) {
								useColor = generateDarkColor();
							} else {
								useColor = generateBrightColor();
							}
						} else {
							if (darkBackground) {
								useColor = generateBrightColor();
							} else {
								useColor = generateDarkColor();
							}
						}
					}

					g.fillRect(x, y, 1, 1);

					charImage.setRGB(x, y, 0xFF000000 + useColor.getRGB());
				}
			}
		}

		return charImage;
	}

	protected Color generateBrightColor() {
		return new Color(randomGenerator.generateInt(256-COLOR_MAX_VALUE, 256),
				randomGenerator.generateInt(256-COLOR_MAX_VALUE, 256),
				randomGenerator.generateInt(256-COLOR_MAX_VALUE, 256));
	}

	protected Color generateDarkColor() {
		return new Color(randomGenerator.generateInt(COLOR_MAX_VALUE),
				randomGenerator.generateInt(COLOR_MAX_VALUE),
				randomGenerator.generateInt(COLOR_MAX_VALUE));
	}

	protected Color generateMiddleColor() {
		return new Color(randomGenerator.generateInt(COLOR_MAX_VALUE,256-COLOR_MAX_VALUE),
				randomGenerator.generateInt(COLOR_MAX_VALUE,256-COLOR_MAX_VALUE),
				randomGenerator.generateInt(COLOR_MAX_VALUE,256-COLOR_MAX_VALUE));
	}
}
