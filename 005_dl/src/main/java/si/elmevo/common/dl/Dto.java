/*
 * Generic contract for objects that expose a readable and writable identifier of type P.
 */
package si.elmevo.common.dl;

public interface Dto<P> {

    public P getId();

    public void setId(P id);

}
