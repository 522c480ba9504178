// Stands for LitePal's ClusterQuery: a query on a model's table with conditions and an order.
package org.litepal.crud;

import org.litepal.crud.async.AsyncExecutor;
import org.litepal.crud.callback.FindCallback;
import org.litepal.crud.callback.FindMultiCallback;

import java.util.List;

/**
 * Unlike LitePal's ClusterQuery, this stub has no select, limit or offset: only conditions and
 * order.
 */
public class ClusterQuery {
    String[] conditions = {};
    String order;

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.query(modelClass, conditions, order, null);
    }

    public <T> AsyncExecutor<List<T>, FindMultiCallback> findAsync(final Class<T> modelClass) {
        return new AsyncExecutor<>(() -> find(modelClass), FindMultiCallback::onFinish);
    }

    public <T> AsyncExecutor<T, FindCallback> findFirstAsync(final Class<T> modelClass) {
        return new AsyncExecutor<>(() -> {
            List<T> rows = DataSupport.query(modelClass, conditions, order, "1");
            return rows.isEmpty() ? null : rows.get(0);
        }, FindCallback::onFinish);
    }
}
