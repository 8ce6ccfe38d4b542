/*
 * Like Dto, a read-write identifier of type P, but the object must also be Serializable.
 */
package si.elmevo.common.dl;

import java.io.Serializable;

public interface Pojo<P> extends Serializable {
    
    public P getId();

    public void setId(P id);

}
