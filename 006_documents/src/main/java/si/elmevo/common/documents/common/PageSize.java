/*
 * A-series paper sizes from A0 to A6; Document defaults to A4.
 */
package si.elmevo.common.documents.common;

public enum PageSize {
	A0,
	A1,
	A2,
	A3,
	A4,
	A5,
	A6
	;
}
