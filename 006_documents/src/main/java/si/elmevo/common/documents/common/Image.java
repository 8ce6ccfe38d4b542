/*
 * Content item wrapping a BufferedImage with a horizontal alignment and a margin, starting
 * left-aligned with margin BorderMargin(0, 0, 0, 1).
 */
package si.elmevo.common.documents.common;

import java.awt.image.BufferedImage;

public class Image extends Content {

	private static final long serialVersionUID = -5258563396746628548L;

	private BufferedImage imageData;
	private Alignment alignment = Alignment.LEFT;
	private BorderMargin margin = new BorderMargin(0, 0, 0, 1);
	
	/**
	 * Leaves imageData null until setImageData is called.
	 */
	public Image() {
		super();
	}
	
	public Image(BufferedImage imageData) {
		super();
		this.imageData = imageData;
	}

	/**
	 * The margin keeps its default; only the image and the alignment are set.
	 */
	public Image(BufferedImage imageData, Alignment alignment) {
		super();
		this.imageData = imageData;
		this.alignment = alignment;
	}

	public BufferedImage getImageData() {
		return imageData;
	}

	public void setImageData(BufferedImage imageData) {
		this.imageData = imageData;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public void setAlignment(Alignment alignment) {
		this.alignment = alignment;
	}

	public BorderMargin getMargin() {
		return margin;
	}

	public void setMargin(BorderMargin margin) {
		this.margin = margin;
	}
	
}
