/*
 * Query filter whose condition is an example object. Each constructor and setExample wraps the
 * value in an ExampleFilter and stores it as the inherited filter, so paging, sort and fetch flags
 * still come from SimpleDataFilter.
 */
package si.elmevo.common.dl.query;

import si.elmevo.common.objects.ObjectToString;

public class ExampleDataFilter<T> extends SimpleDataFilter {

    private static final long serialVersionUID = 8353367461921338408L;

    public ExampleDataFilter() {
        super();
    }
    
    public ExampleDataFilter(T example) {
        setExample(example);
    }

    public ExampleDataFilter(ExampleFilter<T> example) {
        setFilter(example);
    }

    /**
     * Replaces any filter already set, including a GroupFilter, with a new ExampleFilter.
     */
    public void setExample(T example) {
        setFilter(new ExampleFilter<>(example));
    }

    @Override
    public String toString() {
        return new ObjectToString(ExampleDataFilter.class)
                .addSuperToString(super.toString())
                .generateString();
    }

}
