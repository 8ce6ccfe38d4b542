/*
 * Fixed starting values for new documents: A4 portrait pages, equal 8.0 margins and DejaVuSans
 * font.
 */
package si.elmevo.common.documents.common;

public class DefaultValues {
	public static final PageSize pageSize = PageSize.A4;
	public static final PageDirection pageDirection = PageDirection.PORTRAIT;
	public static final BorderMargin pageBorder = new BorderMargin(8.0f, 8.0f, 8.0f, 8.0f);
	
	public static final FontType fontType = FontType.DejaVuSans;
}
