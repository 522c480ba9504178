// Stands for LitePal's async executors: runs a query on a worker thread and hands its result to
// the listener on the main thread.
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

public class AsyncExecutor<R, C> {
    private final Supplier<R> query;
    private final BiConsumer<C, R> deliver;

    public AsyncExecutor(Supplier<R> query, BiConsumer<C, R> deliver) {
        this.query = query;
        this.deliver = deliver;
    }

    public void listen(final C callback) {
        new Thread(() -> {
            final R result = query.get();
            new Handler(Looper.getMainLooper()).post(() -> deliver.accept(callback, result));
        }).start();
    }
}
