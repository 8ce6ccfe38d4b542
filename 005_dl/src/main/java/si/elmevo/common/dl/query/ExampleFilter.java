/*
 * Filter whose whole condition is a single example object of type T. Equality and hash depend only
 * on that example, so two ExampleFilter instances match whenever their examples match. Because of
 * erasure, the type argument plays no part at run time.
 */
package si.elmevo.common.dl.query;

import si.elmevo.common.objects.ObjectEquals;
import si.elmevo.common.objects.ObjectHash;
import si.elmevo.common.objects.ObjectToString;

public class ExampleFilter<T> implements Filter {

    private static final long serialVersionUID = -1939724713692669513L;

    private T example;

    /**
     * Leaves example null until setExample is called.
     */
    public ExampleFilter() {
    }

    public ExampleFilter(T example) {
        this.example = example;
    }

    public void setExample(T example) {
        this.example = example;
    }

    public T getExample() {
        return this.example;
    }

    @Override
    public int hashCode() {
        return new ObjectHash()
                .addValue(example)
                .calculateHash();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ExampleFilter) {
            // The cast is unchecked: T is erased, so a filter with a different type argument is
            // compared by example value alone.
            ExampleFilter<T> other = (ExampleFilter<T>) obj;
            return new ObjectEquals()
                    .addValue(example, other.example)
                    .calculateEquals();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return new ObjectToString(ExampleFilter.class)
                .addProperty("example", example)
                .generateString();
    }

}
