/*
 * Vertical placement of content inside a table cell; TableCell defaults to TOP.
 */
package si.elmevo.common.documents.common;

public enum VerticalAlignment {
	TOP,
	MIDDLE,
	BOTTOM
}
