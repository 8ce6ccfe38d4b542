/*
 * Horizontal alignment values used by Paragraph and Image content.
 */
package si.elmevo.common.documents.common;

public enum Alignment {
	LEFT,
	CENTER,
	RIGHT,
	JUSTIFY
}
