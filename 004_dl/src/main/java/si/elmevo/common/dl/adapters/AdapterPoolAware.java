package si.elmevo.common.dl.adapters;

/**
 * If implemented to {@link AdapterProvider} then pool will set a reference to itself.
 * 
 * 
 */
public interface AdapterPoolAware {

    /**
     * Sets reference to itself 
     * 
     * @param adapterPool - adapter pool
     */
    void setAdapterPool(AdapterPool adapterPool);

}
