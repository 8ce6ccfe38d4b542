package si.elmevo.common.dl.adapters;

/**
 * Adapter provider is used to cast data from one class to another. Source and target class must be subclass of
 * {@link si.elmevo.common.dl.Pojo} or {@link si.elmevo.common.dl.Dto}.
 * 
 * 
 * @param <FROM> - from class
 * @param <TO> - to class
 */
public interface AdapterProvider<FROM, TO> {

    /**
     * Creates new adapter data and sets properties from value.
     * 
     * @param fromData - source data
     * @return instance of target data type
     */
    TO create(FROM fromData);

    /**
     * @return source data type
     */
    Class<FROM> getFromClass();

    /**
     * @return target data type
     */
    Class<TO> getToClass();
}
