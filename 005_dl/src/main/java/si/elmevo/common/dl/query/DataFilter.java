/*
 * Read-only query description: a paging window, a filter, a sort, and three flags choosing whether
 * the list, the total count or the has-more indicator is fetched.
 */
package si.elmevo.common.dl.query;

import java.io.Serializable;

public interface DataFilter extends Serializable {
    
    public Integer getStartIndex();

    public Integer getItemLimit();

    public Filter getFilter();

    public Sort getSort();

    public boolean isFetchTotalCount();

    public boolean isFetchList();

    public boolean isFetchHasMore();

}
