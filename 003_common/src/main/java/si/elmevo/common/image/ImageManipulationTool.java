/*
 * Static image helpers that each draw into a new ARGB image and return it, leaving the input
 * untouched: stretch resize, aspect-preserving resize centred on a canvas, background fill, alpha
 * scaling and overlay.
 */
package si.elmevo.common.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageManipulationTool
{
	public static BufferedImage resizeImage(BufferedImage image, int width, int height)
	{
		BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) newImage.getGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		return newImage;
	}

	public static BufferedImage resizeImageKeepRatio(BufferedImage image, int width, int height, Color fillColor)
	{
		BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();

		// Images are only shrunk, never enlarged; e.g. 800x600 into 400x400 gives height
		// round(600*400/800)=300 and width 400, so the second check is skipped.
		if (imageWidth > width)
		{
			imageHeight = Math.round(((float) (imageHeight) * width) / imageWidth);
			imageWidth = width;
		}

		if (imageHeight > height)
		{
			imageWidth = Math.round(((float) (imageWidth) * height) / imageHeight);
			imageHeight = height;
		}

		Graphics2D g = (Graphics2D) newImage.getGraphics();

		// Without a fill colour the margins stay fully transparent, since a new ARGB image starts
		// at zero.
		if (fillColor != null)
		{
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
		}

		// Centres the drawn image; for the 400x300 example x=0 and y=round(100/2)=50.
		int x = Math.round((float) (width - imageWidth) / 2);
		int y = Math.round((float) (height - imageHeight) / 2);

		g.drawImage(image, x, y, imageWidth, imageHeight, null);

		return newImage;
	}

	public static BufferedImage addBackgroundToImage(BufferedImage image, Color color)
	{
		BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) newImage.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
		return newImage;
	}

	public static BufferedImage getAsTransparentImage(BufferedImage image, float fill)
	{
		int width = image.getWidth();
		int height = image.getHeight();
		BufferedImage newImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int rgb = image.getRGB(x, y);
				// Alpha is the top byte of the ARGB int; e.g. alpha 255 with fill 0.5 becomes
				// round(127.5)=128.
				int alpha = (rgb >> 24) & 0x000000FF;

				alpha = Math.round((float) alpha * fill);
				// The scaled alpha goes back into the top byte and the original red, green and
				// blue low 24 bits are kept.
				alpha = (alpha << 24) + (rgb & 0xFFFFFF);

				newImage.setRGB(x, y, alpha);
			}
		}

		return newImage;
	}

	public static BufferedImage addImageToImage(BufferedImage image, int x, int y, BufferedImage imageToAdd)
	{
		BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) newImage.getGraphics();
		g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
		// The overlay is drawn at its own size with its top-left at (x, y) and clipped to the base
		// image's bounds.
		g.drawImage(imageToAdd, x, y, null);
		return newImage;
	}
}
