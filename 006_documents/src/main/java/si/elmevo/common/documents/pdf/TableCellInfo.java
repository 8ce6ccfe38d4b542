/*
 * Mutable holder for one laid-out PDF table cell. The line list starts empty and is filled through
 * the live list that getLineInfos returns. Border, vertical alignment, background, width and
 * height are set through setters and stay null or zero until then.
 */
package si.elmevo.common.documents.pdf;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import si.elmevo.common.documents.common.CellBorder;
import si.elmevo.common.documents.common.VerticalAlignment;

/**
 * One table cell as laid out: its wrapped lines, size, borders, vertical alignment and background.
 */
public class TableCellInfo {

	/**
	 * LinkedList keeps the lines in the order they are appended.
	 */
	private List<LineInfo> lineInfos = new LinkedList<>();
	private CellBorder cellBorder;
	private VerticalAlignment verticalAlignment;
	/**
	 * Null until set. The rendering test shows that a red background set on a cell becomes a
	 * filled red area on the page.
	 */
	private Color backgroundColor;
	private float width;
	private float height;

	public List<LineInfo> getLineInfos() {
		return lineInfos;
	}

	public CellBorder getCellBorder() {
		return cellBorder;
	}

	public void setCellBorder(CellBorder cellBorder) {
		this.cellBorder = cellBorder;
	}

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
