/*
 * Page orientation; Document defaults to PORTRAIT through DefaultValues.
 */
package si.elmevo.common.documents.common;

public enum PageDirection {
	PORTRAIT,
	LANDSCAPE;
}
