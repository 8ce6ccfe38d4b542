/*
 * Mutable DataFilter implementation that a caller fills in before running a query. It holds a
 * paging window given by startIndex and itemLimit, an optional Filter and Sort, and flags that by
 * default fetch the list and the total count but not the has-more indicator. setPage converts a
 * 1-based page number into startIndex, so itemLimit must be set before it is called. equals and
 * hashCode cover all seven fields, so two filters with the same settings compare equal and hash
 * alike.
 */
package si.elmevo.common.dl.query;

import si.elmevo.common.objects.ObjectEquals;
import si.elmevo.common.objects.ObjectHash;
import si.elmevo.common.objects.ObjectToString;

public class SimpleDataFilter implements DataFilter {

    private static final long serialVersionUID = 8215277896127413442L;

    /**
     * Both start as null, which means no offset or limit has been chosen.
     */
    private Integer startIndex;
    private Integer itemLimit;
    private Filter filter;
    private Sort sort;
    /**
     * Read through isFetchTotalCount and written by setFetchCount. The default true means a total
     * count is requested unless it is turned off.
     */
    private boolean fetchCount = true;
    private boolean fetchList = true;
    /**
     * Off by default, unlike the other two fetch flags.
     */
    private boolean fetchHasMore = false;

    public SimpleDataFilter() {}

    /**
     * Kopirni konstruktor.
     * 
     * @param other - kopirani objekt
     */
    public SimpleDataFilter(SimpleDataFilter other) {
        // Shallow copy: the Filter and Sort objects are shared with other, so changing one of them
        // later affects both copies. other must not be null.
        this.startIndex = other.startIndex;
        this.itemLimit = other.itemLimit;
        this.filter = other.filter;
        this.sort = other.sort;
        this.fetchCount = other.fetchCount;
        this.fetchList = other.fetchList;
        this.fetchHasMore = other.fetchHasMore;
    }

    public SimpleDataFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Leaves sort null and the fetch flags at their defaults.
     */
    public SimpleDataFilter(Integer startIndex, Integer itemLimit, Filter filter) {
        this.startIndex = startIndex;
        this.itemLimit = itemLimit;
        this.filter = filter;
    }

    public SimpleDataFilter(Integer startIndex, Integer itemLimit, Filter filter, Sort sort) {
        this.startIndex = startIndex;
        this.itemLimit = itemLimit;
        this.filter = filter;
        this.sort = sort;
    }

    @Override
    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    @Override
    public Integer getItemLimit() {
        return itemLimit;
    }

    public void setItemLimit(Integer itemLimit) {
        this.itemLimit = itemLimit;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    @Override
    public Sort getSort() {
        return this.sort;
    }

    public void setSort(Sort sort) {
        this.sort = sort;
    }

    @Override
    public boolean isFetchTotalCount() {
        return fetchCount;
    }

    public void setFetchCount(boolean fetchCount) {
        this.fetchCount = fetchCount;
    }
    
    @Override
    public boolean isFetchList() {
        return fetchList;
    }

    public void setFetchList(boolean fetchList) {
        this.fetchList = fetchList;
    }

    @Override
    public boolean isFetchHasMore() {
        return fetchHasMore;
    }

    public void setFetchHasMore(boolean fetchHasMore) {
        this.fetchHasMore = fetchHasMore;
    }

    /**
     * Nastavi startIndex glede na stevilko strani in property 'itemLimit'.
     * 
     * @param page stevilka strani 1..N
     * @throws IllegalArgumentException ce je vrednost argumenta 'page' 
     * 0 ali manjsa ali pa property 'itemLimit' ni nastavljen
     */
    public void setPage(int page) {
        // Pages are 1-based, so 0 and negative values are rejected.
        if (page < 1) {
            throw new IllegalArgumentException("Argument 'page' must be value bigger on equal to 1");
        }
        if (itemLimit == null) {
            throw new IllegalArgumentException("Property 'itemLimit' is not set");
        }
        // Example: page 3 with itemLimit 20 gives startIndex 40, and page 1 always gives 0. The
        // product is computed in int arithmetic, so very large page values wrap around.
        startIndex = (page - 1) * itemLimit;
    }

    /**
     * Alias of setItemLimit. The int is autoboxed, so this method can never clear the limit to
     * null.
     */
    public void setItemCountPerPage(int itemCountPerPage) {
        setItemLimit(itemCountPerPage);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, which keeps hash and equality consistent while the
        // object is unchanged.
        return new ObjectHash()
                .addValue(fetchCount)
                .addValue(fetchHasMore)
                .addValue(fetchList)
                .addValue(filter)
                .addValue(itemLimit)
                .addValue(sort)
                .addValue(startIndex)
                .calculateHash();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof accepts subclasses, so an ExampleDataFilter equals a SimpleDataFilter that
        // holds the same settings.
        if (obj instanceof SimpleDataFilter) {
            SimpleDataFilter other = (SimpleDataFilter) obj;
            return new ObjectEquals()
                    .addValue(fetchCount, other.fetchCount)
                    .addValue(fetchHasMore, other.fetchHasMore)
                    .addValue(fetchList, other.fetchList)
                    .addValue(filter, other.filter)
                    .addValue(itemLimit, other.itemLimit)
                    .addValue(sort, other.sort)
                    .addValue(startIndex, other.startIndex)
                    .calculateEquals();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return new ObjectToString(SimpleDataFilter.class)
                .addProperty("startIndex", startIndex)
                .addProperty("itemLimit", itemLimit)
                .addProperty("filter", filter)
                .addProperty("sort", sort)
                .addProperty("fetchCount", fetchCount)
                .addProperty("fetchList", fetchList)
                .addProperty("fetchHasMore", fetchHasMore)
                .generateString();
    }

}
