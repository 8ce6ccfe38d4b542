/*
 * Immutable record of one wrapped line: its text, the style taken from the content it came from,
 * and its measured width and height. The constructor fixes every field, and nothing changes them
 * afterwards.
 */
package si.elmevo.common.documents.pdf;

import java.awt.Color;

import si.elmevo.common.documents.common.Alignment;
import si.elmevo.common.documents.common.FontType;

/**
 * One wrapped line of text with the style it is written in and its measured size.
 */
public class LineInfo {

	private String text;
	private Alignment alignment;
	private FontType fontType;
	private Float fontSize;
	private Color color;
	private Boolean bold;
	private Boolean italic;
	private float width;
	private float height;

	/**
	 * fontSize is a boxed Float and can be null. Width and height are primitives and cannot be
	 * null.
	 */
	public LineInfo(String text, Alignment alignment, FontType fontType, Float fontSize, Color color, Boolean bold, Boolean italic, float width, float height) {
		this.text = text;
		this.alignment = alignment;
		this.fontType = fontType;
		this.fontSize = fontSize;
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.width = width;
		this.height = height;
	}

	public String getText() {
		return text;
	}

	public Alignment getAlignment() {
		return alignment;
	}

	public FontType getFontType() {
		return fontType;
	}

	public Float getFontSize() {
		return fontSize;
	}

	public Color getColor() {
		return color;
	}

	public Boolean getBold() {
		return bold;
	}

	public Boolean getItalic() {
		return italic;
	}

	public float getHeight() {
		return height;
	}
}
