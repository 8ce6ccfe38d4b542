/*
 * Content item marking a page break that can carry a page size, direction and margin.
 */
package si.elmevo.common.documents.common;

public class PageBreak extends Content {

	private static final long serialVersionUID = -7018823563285614048L;

	/**
	 * All three fields start null. The no-argument constructor leaves them so, and the
	 * two-argument one leaves pageBorder null.
	 */
	private PageSize pageSize;
	private PageDirection pageDirection;
	private BorderMargin pageBorder;
	
	public PageBreak() {
		super();
	}
	
	public PageBreak(PageSize pageSize, PageDirection pageDirection) {
		super();
		this.pageSize = pageSize;
		this.pageDirection = pageDirection;
	}

	public PageSize getPageSize() {
		return pageSize;
	}

	public void setPageSize(PageSize pageSize) {
		this.pageSize = pageSize;
	}

	public PageDirection getPageDirection() {
		return pageDirection;
	}

	public void setPageDirection(PageDirection pageDirection) {
		this.pageDirection = pageDirection;
	}

	public BorderMargin getPageBorder() {
		return pageBorder;
	}

	public void setPageBorder(BorderMargin pageBorder) {
		this.pageBorder = pageBorder;
	}
	
}
