/*
 * Adds filter-by-example support to the adapter pool. It finds the adapter for the example's
 * runtime class and the requested target class, then hands that adapter the query and the
 * parameter binder.
 */
package si.elmevo.common.dl.adapters.database;

import si.elmevo.common.dl.ParamsBinder;
import si.elmevo.common.dl.adapters.AdapterPoolImpl;
import si.elmevo.common.dl.adapters.AdapterProvider;

/**
 * Implementation of {@link DatabaseAdapterPool} which extends {@link AdapterPoolImpl}
 */
public class SimpleDatabaseAdapterPool extends AdapterPoolImpl implements DatabaseAdapterPool {

    @Override
    public <FROM, TO> void applyFilterByExample(Class<TO> toClass, StringBuilder sqlQuery,
            ParamsBinder params, FROM example) {
        // Case-sensitive comparison is the default.
        applyFilterByExample(toClass, sqlQuery, params, example, true);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public <FROM, TO> void applyFilterByExample(Class<TO> toClass, StringBuilder sqlQuery,
            ParamsBinder params, FROM example, boolean caseSensitive) {
        // A null example leaves the query untouched and needs no adapter.
        if (example == null) {
            return;
        }
        final Class<FROM> fromClass = (Class<FROM>) example.getClass();
        final AdapterProvider<FROM, TO> adapterProvider = getAdapter(fromClass, toClass);
        if (adapterProvider == null) {
            throw new RuntimeException("AdapterProvider not found for " + fromClass.getName() + " -> " + toClass.getName());
        }
        // Only database-aware adapters can write filters, so a plain adapter found for the pair
        // raises a RuntimeException instead of being skipped.
        if (adapterProvider instanceof DatabaseAdapterProvider) {
            ((DatabaseAdapterProvider) adapterProvider).applyFilterByExample(sqlQuery, params, example,
                    caseSensitive);
        } else {
            throw new RuntimeException("Adapter provider is not instance of DatabaseAdapterProvider");
        }

    }

}
