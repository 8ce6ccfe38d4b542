package si.elmevo.common.dl.adapters;

/**
 * Adapter pool provides cache of adapters and convert any object to other object.
 * 
 * 
 */
public interface AdapterPool {

    /**
     * Find adapter to provided target class
     * 
     * @param from - source class
     * @param to - target class
     * @return adapter
     */
    <FROM, TO> AdapterProvider<FROM, TO> getAdapter(Class<FROM> from, Class<TO> to);

    /**
     * Creates data of given class by provided source pojo/dto object
     * 
     * @param <FROM>
     * @param <TO>
     * @param to - target class
     * @param from - source pojo/dto
     * @return new instance of target class
     */
    <FROM, TO> TO create(Class<TO> to, FROM from);

}
