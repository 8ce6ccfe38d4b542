package si.elmevo.common.dl.adapters.database;

import si.elmevo.common.dl.ParamsBinder;
import si.elmevo.common.dl.adapters.AdapterProvider;

/**
 * Database adapter provider
 */
public interface DatabaseAdapterProvider<FROM, TO> extends AdapterProvider<FROM, TO> {

    /**
     * Adds filter by example. Texts containing '%' are compared with case sensitive 'like'.
     * 
     * @param sqlQuery - query to append example filter
     * @param params - binder of queries
     * @param example - example object
     */
    void applyFilterByExample(StringBuilder sqlQuery, ParamsBinder params, FROM example);

    /**
     * Adds filter by example. Texts containing '%' are compared with 'like'.
     * 
     * @param sqlQuery - query to append example filter
     * @param params - binder of queries
     * @param example - example object
     * @param caseSensitive - if true then 'like' is case sensitive, else both sides are compared in upper case
     */
    void applyFilterByExample(StringBuilder sqlQuery, ParamsBinder params, FROM example, boolean caseSensitive);
}
