/*
 * Extends DataResult with a page count and a has-more flag for paged views.
 */
package si.elmevo.common.dl.query;

public interface PageDataResult<T> extends DataResult<T> {
    
    public int getPageCount();

    public int getPageCount(boolean minToOne);

    public boolean isHasMore();

}
