/*
 * Drives ImageManipulationTool's static operations on solid-colour ARGB images from filled. It
 * checks sizes and sampled pixels after resizing, letterboxing, background filling, alpha scaling
 * and overlaying.
 */
package si.elmevo.common.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageManipulationToolTest {

	/**
	 * Sets every pixel to the given ARGB value, so any sampled pixel shows what an operation did
	 * to that one colour.
	 */
	private static BufferedImage filled(int width, int height, int argb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for(int x = 0; x < width; x++) {
			for(int y = 0; y < height; y++) {
				image.setRGB(x, y, argb);
			}
		}
		return image;
	}

	@Test
	void resizesFillsAndCombines() {
		BufferedImage red = filled(40, 20, 0xFFFF0000);

		BufferedImage small = ImageManipulationTool.resizeImage(red, 10, 5);
		assertEquals(10, small.getWidth());
		assertEquals(0xFFFF0000, small.getRGB(9, 4));

		// 40x20 into 10x10 becomes 10x5 in the middle, white above and below
		BufferedImage square = ImageManipulationTool.resizeImageKeepRatio(red, 10, 10, Color.WHITE);
		assertEquals(0xFFFFFFFF, square.getRGB(5, 0));
		assertEquals(0xFFFF0000, square.getRGB(5, 5));
		assertEquals(0xFFFFFFFF, square.getRGB(5, 9));

		// A fully transparent 4x4 image (ARGB 0) laid over blue is expected to read as opaque
		// blue.
		BufferedImage blue = ImageManipulationTool.addBackgroundToImage(filled(4, 4, 0), Color.BLUE);
		assertEquals(0xFF0000FF, blue.getRGB(1, 1));

		BufferedImage half = ImageManipulationTool.getAsTransparentImage(red, 0.5f);
		// Scaling alpha 255 by 0.5 is expected to give 0x80 and to leave the red channel
		// unchanged.
		assertEquals(0x80FF0000, half.getRGB(3, 3));

		// The 4x4 blue image is placed at (35,15) on the 40x20 red one, so (34,14) lies just
		// outside it and (36,16) inside.
		BufferedImage combined = ImageManipulationTool.addImageToImage(red, 35, 15, blue);
		assertEquals(0xFFFF0000, combined.getRGB(34, 14));
		assertEquals(0xFF0000FF, combined.getRGB(36, 16));
	}
}
