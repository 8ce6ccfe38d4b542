/*
 * Serializable query result holding the item list, a single item and a total count that may be
 * null.
 */
package si.elmevo.common.dl.query;

import java.io.Serializable;
import java.util.List;

public interface DataResult<T> extends Serializable {
    
    public List<T> getData();

    public T getSingleItem();

    public Long getTotalCount();
    
}
