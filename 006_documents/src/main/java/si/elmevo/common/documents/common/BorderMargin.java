/*
 * Immutable value of four float margins, fixed by the constructor and read only through getters.
 */
package si.elmevo.common.documents.common;

import java.io.Serializable;

/**
 * Margins on the four sides of a page or an element.
 */
public class BorderMargin implements Serializable {

	private static final long serialVersionUID = 6211947082651403387L;

	private float left;
	private float top;
	private float right;
	private float bottom;

	/**
	 * The argument order is left, top, right, bottom. TextContent's default of (0, 0, 0, 1)
	 * therefore sets only the bottom margin.
	 */
	public BorderMargin(float left, float top, float right, float bottom) {
		super();
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public float getLeft() {
		return left;
	}

	public float getTop() {
		return top;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}

}
