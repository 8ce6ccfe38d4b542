/*
 * Result of a list query that can also answer paging questions. Whoever builds it fills in the
 * data, the total count and the page size. getPageCount divides the total by the page size and
 * rounds up, and the no-argument form reports at least one page. hasMore is a plain flag set by
 * the builder and defaults to false.
 */
package si.elmevo.common.dl.query;

import java.util.List;

import si.elmevo.common.objects.ObjectToString;

public class ListDataResult<T> implements PageDataResult<T> {

    private static final long serialVersionUID = -5637829557977149410L;

    private List<T> data;
    private Long totalCount;
    private Integer displayItemsPerPage;
    private boolean hasMore = false;

    public ListDataResult () {

    }

    public ListDataResult(List<T> data) {
        this.data = data;
    }
    
    public ListDataResult(Long totalCount) {
        this.totalCount = totalCount;
    }
    
    public ListDataResult(List<T> data, Long totalCount) {
        this.data = data;
        this.totalCount = totalCount;
    }

    @Override
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * data must be set before this is called. An empty list yields null rather than an exception.
     */
    @Override
    public T getSingleItem() {
        if (!data.isEmpty()) {
            return data.get(0);
        } else {
            return null;
        }
    }

    @Override
    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getDisplayItemsPerPage() {
        return displayItemsPerPage;
    }

    public void setDisplayItemsPerPage(Integer displayItemsPerPage) {
        this.displayItemsPerPage = displayItemsPerPage;
    }

    @Override
    public  int getPageCount() {
        // Forces at least one page, so an empty result still reports a single page.
        return getPageCount(true);
    }

    @Override
    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }


    @Override
    public int getPageCount(boolean minToOne) {
        // Both inputs are required. A missing one is reported as IllegalArgumentException before
        // any unboxing can fail.
        if (totalCount == null) {
            throw new IllegalArgumentException("Property 'totalCount' is not set");
        }
        if (displayItemsPerPage == null) {
            throw new IllegalArgumentException("Property 'displayItemsPerPage' is not set");
        }
        // Example: totalCount 25 with 10 per page gives ceil(2.5) = 3, and totalCount 0 gives 0,
        // which minToOne raises to 1. A page size of 0 throws nothing: the double division gives
        // infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        int num = (int)Math.ceil(totalCount.doubleValue()/displayItemsPerPage.doubleValue());
        if (num == 0 && minToOne)
            return 1;
        else
            return num;
    }

    @Override
    public String toString() {
        return new ObjectToString(ListDataResult.class)
                .addProperty("totalCount", totalCount)
                .addProperty("displayItemsPerPage", displayItemsPerPage)
                .addProperty("hasMore", hasMore)
                .addProperty("data", data)
                .generateString();
    }

}
