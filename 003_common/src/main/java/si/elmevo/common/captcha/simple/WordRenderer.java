package si.elmevo.common.captcha.simple;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * Renders an image containing the given text as word.
 */
public class WordRenderer implements nl.captcha.text.renderer.WordRenderer {
	private static final List<Color> defaultColors = new LinkedList<Color>();
	private static final List<Font> defaultFonts = new LinkedList<Font>();

	static {
		defaultColors.add(Color.BLACK);
		defaultFonts.add(new Font("Arial", Font.BOLD, 40));
	}

	private Random random = new Random();

	private List<Color> colors;
	private List<Font> fonts;

	/**
	 * Constructor using the default colors and fonts.
	 */
	public WordRenderer() {
		this(defaultColors, defaultFonts);
	}

	/**
	 * Constructor with parameter for font-color.
	 *
	 * @param colors
	 *                the colors available for the word fonts
	 * @param fonts
	 *                the fonts available to render the word
	 */
	public WordRenderer(List<Color> colors, List<Font> fonts) {
		this.colors = colors;
		this.fonts = fonts;
	}

	public void render(String word, BufferedImage image) {
		// Empty text would divide by zero when the slot width is computed.
		if (word.isEmpty())
			return;

		Graphics2D g = image.createGraphics();

		// Compute the width of one character.
		int charWidth = image.getWidth() / word.length();
		
		// Draw each character onto a new temporary image with the computed dimensions
		// and
		// rotate it randomly. Finally draw the image onto the original one.
		for (int i = 0; i < word.length(); i++) {
			BufferedImage charImage = new BufferedImage(charWidth, image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D charImageGraphics = charImage.createGraphics();

			RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			hints.add(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));

			charImageGraphics.setRenderingHints(hints);

			char c = word.charAt(i);
			// An empty list keeps the graphics default color or font rather than throwing.
			if (!colors.isEmpty()) {
				charImageGraphics.setColor(colors.get(random.nextInt(colors.size())));
			}
			if (!fonts.isEmpty()) {
				charImageGraphics.setFont(fonts.get(random.nextInt(fonts.size())));
			}
			
			// Left offset of 8 to 16 percent of the slot. When the slot is under 7 px, the rounded
			// bound is 0 and nextInt throws.
			int x = Math.round(charWidth*0.08f)+random.nextInt(Math.round(charWidth*0.08f)); 
			// Baseline lies between 50 and 90 percent of the height; e.g. a height of 100 gives y
			// from 51 to 90.
			int y = image.getHeight()-Math.round(image.getHeight()*0.1f)-random.nextInt(Math.round(image.getHeight()*0.4f)); 
			// Angle range is -20 to 19 degrees, turning about the slot center.
			int rotateAngle = -20+random.nextInt(40);
			
			// rotation
			charImageGraphics.rotate(Math.toRadians(rotateAngle), charImage.getWidth() / 2, charImage.getHeight() / 2);
			
			// draw character
			charImageGraphics.drawString(String.valueOf(c), x, y);
			
			// draw character to background image
			g.drawImage(charImage, i * charWidth, 0, null);

			charImageGraphics.dispose();
		}
	}
}
