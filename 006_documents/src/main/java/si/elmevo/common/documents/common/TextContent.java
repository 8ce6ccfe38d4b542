/*
 * Content carrying text style, with defaults of left alignment, a bottom-only margin of 1, the
 * shared default font type, size 12, black, and neither bold nor italic. Each setter stores its
 * argument as given, with no check, so a later setter call replaces a default outright.
 */
package si.elmevo.common.documents.common;

import java.awt.Color;

/**
 * Content with text styling: alignment, margin, font, size, colour, bold and italic.
 */
public class TextContent extends Content {

	private static final long serialVersionUID = -2218560941377283140L;

	private Alignment alignment = Alignment.LEFT;
	/**
	 * BorderMargin takes left, top, right, bottom, so only the bottom side is 1 here.
	 */
	private BorderMargin margin = new BorderMargin(0, 0, 0, 1);
	/**
	 * The default font type is taken from DefaultValues when each instance is created.
	 */
	private FontType fontType = DefaultValues.fontType;
	private float fontSize = 12f;
	private Color color = Color.BLACK;
	/**
	 * Bold and italic are Boolean wrappers, so setBold and setItalic can store null as well as
	 * true or false.
	 */
	private Boolean bold = false;
	private Boolean italic = false;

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

	public FontType getFontType() {
		return fontType;
	}

	public void setFontType(FontType fontType) {
		this.fontType = fontType;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Boolean getBold() {
		return bold;
	}

	public void setBold(Boolean bold) {
		this.bold = bold;
	}

	public Boolean getItalic() {
		return italic;
	}

	public void setItalic(Boolean italic) {
		this.italic = italic;
	}

}
