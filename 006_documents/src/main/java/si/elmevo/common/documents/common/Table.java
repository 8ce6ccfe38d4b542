/*
 * Table content item holding rows in insertion order and a width percentage that starts at 100.0.
 */
package si.elmevo.common.documents.common;

import java.util.LinkedList;
import java.util.List;

public class Table extends TextContent {
	
	private static final long serialVersionUID = -4978474117613393243L;
	
	private float widthPrecentage = 100.0f;
	private List<TableRow> tableRows = new LinkedList<TableRow>();
	
	public Table() {
		super();
		// Replaces the inherited margin with BorderMargin(0, 1, 0, 1) for each new table.
		setMargin(new BorderMargin(0, 1, 0, 1));
	}

	public float getWidthPrecentage() {
		return widthPrecentage;
	}

	public void setWidthPrecentage(float widthPrecentage) {
		this.widthPrecentage = widthPrecentage;
	}

	public List<TableRow> getTableRows() {
		return tableRows;
	}

	/**
	 * Replaces the row list itself, so later addTableRow calls append to the list passed in.
	 */
	public void setTableRows(List<TableRow> tableRows) {
		this.tableRows = tableRows;
	}
	
	public void addTableRow(TableRow tableRow) {
		this.tableRows.add(tableRow);
	}
	
}
