package si.elmevo.common.dl.adapters.database;

import si.elmevo.common.dl.ParamsBinder;
import si.elmevo.common.dl.adapters.AdapterPool;

/**
 * Database adapter pool is used for best matching query in database.
 */
public interface DatabaseAdapterPool extends AdapterPool {

    /**
     * Adds filter by example. Texts containing '%' are compared with case sensitive 'like'.
     * 
     * @param toClass - dto class
     * @param sqlQuery - query to append example filter
     * @param params - binder of queries
     * @param example - example object
     */
    <FROM, TO> void applyFilterByExample(Class<TO> toClass, StringBuilder sqlQuery, ParamsBinder params, FROM example);

    /**
     * Adds filter by example. Texts containing '%' are compared with 'like'.
     * 
     * @param toClass - dto class
     * @param sqlQuery - query to append example filter
     * @param params - binder of queries
     * @param example - example object
     * @param caseSensitive - if true then 'like' is case sensitive, else both sides are compared in upper case
     */
    <FROM, TO> void applyFilterByExample(Class<TO> toClass, StringBuilder sqlQuery, ParamsBinder params, FROM example, boolean caseSensitive);
}
