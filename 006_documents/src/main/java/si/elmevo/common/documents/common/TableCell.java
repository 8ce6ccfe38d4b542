/*
 * One table cell holding paragraphs in order, plus a border, a width, a vertical alignment and an
 * optional background colour. The text constructors wrap the given string in a single Paragraph,
 * so new TableCell("x") starts with one entry and the no-argument form starts with none.
 */
package si.elmevo.common.documents.common;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class TableCell implements Serializable {

	private static final long serialVersionUID = 3445536631232162939L;
	
	private CellBorder cellBorder = new CellBorder();
	
	private List<Paragraph> contentList = new LinkedList<Paragraph>();
	/**
	 * Starts at 100f for each cell, and setWidth checks no range.
	 */
	private float width = 100f;
	private VerticalAlignment verticalAlignment = VerticalAlignment.TOP;
	/**
	 * Null means no colour has been set; no default is applied here.
	 */
	private Color backgroundColor = null;
	
	public TableCell() {
		
	}
	
	public TableCell(String text) {
		contentList.add(new Paragraph(text));
	}

	public TableCell(String text, Alignment alignment) {
		contentList.add(new Paragraph(text, alignment));
	}
	
	public CellBorder getCellBorder() {
		return cellBorder;
	}

	public void setCellBorder(CellBorder cellBorder) {
		this.cellBorder = cellBorder;
	}

	/**
	 * Returns the live list; Heading objects fit too, since Heading extends Paragraph.
	 */
	public List<Paragraph> getContentList() {
		return contentList;
	}

	public void setContentList(List<Paragraph> contentList) {
		this.contentList = contentList;
	}
	
	public void addContent(Paragraph content) {
		this.contentList.add(content);
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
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
	
}
