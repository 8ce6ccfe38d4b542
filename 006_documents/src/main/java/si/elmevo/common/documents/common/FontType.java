/*
 * Fonts that document text may name; only DejaVuSans exists.
 */
package si.elmevo.common.documents.common;

public enum FontType {
	DejaVuSans,
}
