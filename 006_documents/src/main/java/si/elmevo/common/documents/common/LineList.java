/*
 * List content item holding text lines in insertion order with a chosen marker style, circle by
 * default.
 */
package si.elmevo.common.documents.common;

import java.util.LinkedList;
import java.util.List;

public class LineList extends TextContent {
	
	private static final long serialVersionUID = -1876893605234462778L;

	public enum IconType {
		NUMERIC,
		CIRCLE,
		LOWER_LETTERS,
		UPPER_LETTERS
	};
	
	private IconType iconType = IconType.CIRCLE;
	private List<String> lines = new LinkedList<String>();
	private BorderMargin margin = new BorderMargin(0, 0, 0, 1);

	public IconType getIconType() {
		return iconType;
	}

	public void setIconType(IconType iconType) {
		this.iconType = iconType;
	}

	public List<String> getLines() {
		return lines;
	}

	/**
	 * Replaces the list itself, so later addLine calls append to the list passed in.
	 */
	public void setLines(List<String> lines) {
		this.lines = lines;
	}
	
	public void addLine(String line) {
		this.lines.add(line);
	}

	/**
	 * Overridden so the margin reads and writes this class's own field, which starts at
	 * BorderMargin(0, 0, 0, 1).
	 */
	@Override
	public BorderMargin getMargin() {
		return margin;
	}

	@Override
	public void setMargin(BorderMargin margin) {
		this.margin = margin;
	}
}
