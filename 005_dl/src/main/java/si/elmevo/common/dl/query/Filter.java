package si.elmevo.common.dl.query;

import java.io.Serializable;

/**
 * 
 * <p><b>Title:</b>
 * Marker interface for Filter used in {@link DataFilter}.
 * </p>
 *
 */
public interface Filter extends Serializable {
    
    @Override
    public int hashCode();
    
    @Override
    public boolean equals(Object obj);

}
