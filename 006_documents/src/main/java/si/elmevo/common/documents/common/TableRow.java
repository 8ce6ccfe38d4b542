/*
 * Mutable row whose cells are kept in the order they are added. getTableCells returns the live
 * list, so callers can reach and change cells after adding them.
 */
package si.elmevo.common.documents.common;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * One row of a table, its cells in order.
 */
public class TableRow implements Serializable {

	private static final long serialVersionUID = 1958421370625839176L;

	private List<TableCell> tableCells = new LinkedList<TableCell>();

	public List<TableCell> getTableCells() {
		return tableCells;
	}

	public void addTableCell(TableCell tableCell) {
		this.tableCells.add(tableCell);
	}

}
