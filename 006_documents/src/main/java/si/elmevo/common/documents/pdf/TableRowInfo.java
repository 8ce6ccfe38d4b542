package si.elmevo.common.documents.pdf;

import java.util.LinkedList;
import java.util.List;

/**
 * Measured cells of one table row, with the row's total width and its height.
 */
public class TableRowInfo {

	/**
	 * Cells are kept in row order and added through the live list; width and height stay 0 until
	 * set.
	 */
	private List<TableCellInfo> tableCellInfos = new LinkedList<>();
	private float width;
	private float height;

	public List<TableCellInfo> getTableCellInfos() {
		return tableCellInfos;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}
}
