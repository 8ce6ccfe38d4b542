/*
 * Composite filter that holds an ordered list of child filters and a Combine mode saying whether
 * they are joined by AND or OR. Because GroupFilter is itself a Filter, groups can nest to form a
 * tree, and equality and hash walk that tree through the children's own equals and hashCode.
 * Children are appended with addFilter or replaced all at once with setFilters, and the list is
 * stored as given rather than copied.
 */
package si.elmevo.common.dl.query;

import java.util.LinkedList;
import java.util.List;

import si.elmevo.common.objects.ObjectEquals;
import si.elmevo.common.objects.ObjectHash;
import si.elmevo.common.objects.ObjectToString;

public class GroupFilter implements Filter {

    private static final long serialVersionUID = -1771019930264846870L;

    public enum Combine {
        AND,
        OR;
    }

    private List<Filter> filters;
    private Combine combining;

    /**
     * Starts as an empty AND group, which is the same result as GroupFilter(Combine.AND).
     */
    public GroupFilter() {
        this.filters = new LinkedList<>();
        this.combining = Combine.AND;
    }

    public GroupFilter(Combine combining) {
        this.filters = new LinkedList<>();
        this.combining = combining;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    /**
     * Returns the live list, so changes made by callers alter this group and its hash.
     */
    public List<Filter> getFilters() {
        return this.filters;
    }

    /**
     * Appends to whatever list is current, so a list passed to setFilters must accept add.
     */
    public void addFilter(Filter filter) {
        this.filters.add(filter);
    }

    public void setCombining(Combine combining) {
        this.combining = combining;
    }

    public Combine getCombining() {
        return combining;
    }

    @Override
    public int hashCode() {
        // filters must be non-null here, since its hashCode is called directly. List.hashCode
        // depends on element order, so the same children in another order usually hash
        // differently.
        return new ObjectHash()
                .addValue(combining)
                .addValue(filters.hashCode())
                .calculateHash();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GroupFilter) {
            GroupFilter other = (GroupFilter) obj;
            return new ObjectEquals()
                    .addValue(combining, other.combining)
                    .addValue(filters, other.filters)
                    .calculateEquals();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return new ObjectToString(GroupFilter.class)
                .addProperty("combining", combining)
                .addProperty("filters", filters)
                .generateString();
    }

}
