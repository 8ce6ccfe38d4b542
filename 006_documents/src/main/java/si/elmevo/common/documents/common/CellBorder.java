package si.elmevo.common.documents.common;

import java.io.Serializable;

/**
 * The four borders of a table cell; each side starts as its own default Border.
 */
public class CellBorder implements Serializable {

	private static final long serialVersionUID = -3362918645503861271L;

	/**
	 * Each side is never null; the getters return the live Border, so a side is styled by changing
	 * it in place.
	 */
	private Border left = new Border();
	private Border top = new Border();
	private Border right = new Border();
	private Border bottom = new Border();

	public Border getLeft() {
		return left;
	}

	public Border getTop() {
		return top;
	}

	public Border getRight() {
		return right;
	}

	public Border getBottom() {
		return bottom;
	}

}
