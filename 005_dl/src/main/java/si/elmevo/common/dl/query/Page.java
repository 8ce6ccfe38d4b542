/*
 * Carries one page of a query: the request (start index, row limit, filter, sort and flags for
 * whether to fetch the count and the rows) and the result (total row count and data). getPageHash
 * folds only the request fields into one int, so the result fields and the fetch flags never
 * change it.
 */
package si.elmevo.common.dl.query;

import java.io.Serializable;
import java.util.List;

public class Page<T> implements Serializable {
	private static final long serialVersionUID = 144071557430433421L;

	private Long startIndex;
	private Long pageRowLimitCount;

	private Long totalRowCount;

	private List<T> data;

	private Filter filter;
	private Sort sort;

	/**
	 * Both flags start true, so a new page asks for the count and the rows unless told otherwise.
	 */
	private boolean fetchCount = true;
	private boolean fetchList = true;

	public Long getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(Long startIndex) {
		this.startIndex = startIndex;
	}

	public Long getPageRowLimitCount() {
		return pageRowLimitCount;
	}

	public void setPageRowLimitCount(Long pageRowLimitCount) {
		this.pageRowLimitCount = pageRowLimitCount;
	}

	public Long getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(Long totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Sort getSort() {
		return sort;
	}

	public void setSort(Sort sort) {
		this.sort = sort;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public boolean isFetchCount() {
		return fetchCount;
	}

	public void setFetchCount(boolean fetchCount) {
		this.fetchCount = fetchCount;
	}

	public boolean isFetchList() {
		return fetchList;
	}

	public void setFetchList(boolean fetchList) {
		this.fetchList = fetchList;
	}

	/**
	 * A null filter hashes to 0.
	 */
	public int getFilterHash() {
		return filter == null ? 0 : filter.hashCode();
	}

	/**
	 * Uses the 31-multiplier scheme; with no filter, limit or sort and startIndex 0L the result is
	 * 1, 31, 961, then 29791.
	 */
	public int getPageHash() {
		final int prime = 31;
		int result = 1;
		result = prime * result + getFilterHash();
		result = prime * result + ((pageRowLimitCount == null) ? 0 : pageRowLimitCount.hashCode());
		// Sort fields enter in list order, so reordering them changes the hash; null entries are
		// skipped.
		if (sort != null)
			for (Sort.Field field : sort.getFieldList())
				if (field != null) {
					result = prime * result + ((field.getFieldName() == null) ? 0 : field.getFieldName().hashCode());
					result = prime * result + ((field.getDirection() == null) ? 0 : field.getDirection().hashCode());
					// Case sensitivity adds 1 when set and 0 otherwise.
					result = prime * result + (field.isCaseSensitive() ? 1 : 0);
				}
		result = prime * result + ((startIndex == null) ? 0 : startIndex.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "Page [startIndex=" + startIndex + ", pageRowLimitCount=" + pageRowLimitCount + ", totalRowCount=" + totalRowCount + ", data=" + data + ", filter=" + filter + ", sort=" + sort + ", fetchCount=" + fetchCount + ", fetchList=" + fetchList + "]";
	}

}
