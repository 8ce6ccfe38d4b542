/*
 * Holds the page setup and the ordered list of content items that a DocumentCreator writes out.
 * Page size, direction and border start from DefaultValues, and addContent appends items in the
 * order they should appear.
 */
package si.elmevo.common.documents.common;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Document implements Serializable {

	private static final long serialVersionUID = -461952379328563386L;
	
	private PageSize pageSize = DefaultValues.pageSize;
	private PageDirection pageDirection = DefaultValues.pageDirection;
	/**
	 * Without a border argument this refers to the single BorderMargin object held in
	 * DefaultValues, not a copy.
	 */
	private BorderMargin documentBorder = DefaultValues.pageBorder;
	
	private List<Content> contentList = new LinkedList<Content>();
	
	public Document() {
		
	}

	/**
	 * Keeps the default border from DefaultValues.
	 */
	public Document(PageSize pageSize, PageDirection pageDirection) {
		super();
		this.pageSize = pageSize;
		this.pageDirection = pageDirection;
	}

	public Document(PageSize pageSize, PageDirection pageDirection, BorderMargin documentBorder) {
		super();
		this.pageSize = pageSize;
		this.pageDirection = pageDirection;
		this.documentBorder = documentBorder;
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

	public BorderMargin getDocumentBorder() {
		return documentBorder;
	}

	public void setDocumentBorder(BorderMargin documentBorder) {
		this.documentBorder = documentBorder;
	}

	public void addContent(Content content) {
		this.contentList.add(content);
	}
	
	/**
	 * Returns the live list, so changes made through it alter this document's content.
	 */
	public List<Content> getContentList() {
		return this.contentList;
	}
	
}
