/*
 * Sprinkles single pixels in randomly chosen colours over a captcha image as noise. Each draw
 * picks a random position and a random colour from the list, so the list must not be empty. A list
 * passed to the constructor is kept as given, not copied.
 */
package si.elmevo.common.captcha.simple;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nl.captcha.noise.NoiseProducer;

public class RandomPixelNoiseProducer implements NoiseProducer {
	
	private Random random = new Random();
	
	private List<Color> colors;

	public RandomPixelNoiseProducer() {
		this(Color.BLACK);
	}
	
	public RandomPixelNoiseProducer(Color color) {
		this.colors = new ArrayList<Color>(1);
		this.colors.add(color);
	}

	public RandomPixelNoiseProducer(List<Color> colors) {
		this.colors = colors;
	}
	
	@Override
	public void makeNoise(BufferedImage image) {
		
		int width = image.getWidth();
		int height = image.getHeight();

		// A quarter of the image area; for example, 240x100 gives 6000 draws. Positions can
		// repeat, so fewer distinct pixels may change.
		int numberOfPixels = Math.round(width*height*0.25f);
		for (int i=0; i<numberOfPixels; i++) {
			int x = random.nextInt(width);
			int y = random.nextInt(height);
			int rgb = 0xFF000000 + colors.get(random.nextInt(colors.size())).getRGB();
			image.setRGB(x, y, rgb);
		}
		
	}

}
