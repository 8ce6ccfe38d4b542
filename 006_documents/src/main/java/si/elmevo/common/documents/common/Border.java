/*
 * Describes a border as a type, a line width and a colour, all preset to a one-unit black line and
 * replaceable through the constructors or setters.
 */
package si.elmevo.common.documents.common;

import java.awt.Color;
import java.io.Serializable;

public class Border implements Serializable {
	
	private static final long serialVersionUID = -2943880215482934910L;
	
	public enum BorderType {
		NONE,
		LINE
	}

	private BorderType borderType = BorderType.LINE;
	private float borderSize = 1.0f;
	private Color borderColor = Color.BLACK;

	public Border() {
		super();
	}
	
	/**
	 * Sets only the type, so width stays 1.0f and colour stays black; new Border(BorderType.NONE)
	 * still carries those values.
	 */
	public Border(BorderType borderType) {
		super();
		this.borderType = borderType;
	}

	/**
	 * Replaces all three defaults with no checks, so a negative size or a null colour is stored as
	 * given.
	 */
	public Border(BorderType borderType, float borderSize, Color borderColor) {
		super();
		this.borderType = borderType;
		this.borderSize = borderSize;
		this.borderColor = borderColor;
	}

	public BorderType getBorderType() {
		return borderType;
	}

	public void setBorderType(BorderType borderType) {
		this.borderType = borderType;
	}

	public float getBorderSize() {
		return borderSize;
	}

	public void setBorderSize(float borderSize) {
		this.borderSize = borderSize;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
	}

	@Override
	public String toString() {
		return "Border [borderType=" + borderType + ", borderSize=" + borderSize + ", borderColor=" + borderColor + "]";
	}
	
}
