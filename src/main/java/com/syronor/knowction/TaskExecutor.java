/*
 * Singleton that forwards main-thread posts, disk I/O work and the main-thread check to a
 * delegate, which the constructor sets to a DefaultTaskExecutor. Two static Executor adapters send
 * execute calls through the singleton, one to disk I/O and one to the main thread.
 */
package com.syronor.knowction;

import android.arch.core.executor.DefaultTaskExecutor;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import java.util.concurrent.Executor;

/**
 * A singleton that forwards main thread and background tasks to a delegate executor.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class TaskExecutor extends android.arch.core.executor.TaskExecutor {
    @NonNull
    private android.arch.core.executor.TaskExecutor defaultExecutor;

    /**
     * Starts as the same object as defaultExecutor; each override below goes through this field.
     */
    @NonNull
    private android.arch.core.executor.TaskExecutor delegateExecutor;

    @NonNull
    private static final Executor NON_BLOCKING_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            // The singleton is looked up on each call, so creating this adapter does not build the
            // instance.
            TaskExecutor.getInstance().executeOnDiskIO(command);
        }
    };

    @NonNull
    private static final Executor MAIN_THREAD_EXECUTOR = new Executor() {
        @Override
        public void execute(Runnable command) {
            //主线程
            TaskExecutor.getInstance().postToMainThread(command);
        }
    };

    /**
     * volatile so a thread that skips the lock in getInstance sees a fully built object.
     */
    private static volatile TaskExecutor instance;

    private TaskExecutor() {
        defaultExecutor = new DefaultTaskExecutor();
        delegateExecutor = defaultExecutor;
    }

    @NonNull
    public static TaskExecutor getInstance() {
        // The fast path skips locking once the instance exists; the second null check inside the
        // lock stops two threads from each creating one.
        if (instance != null) {
            return instance;
        }
        synchronized (TaskExecutor.class) {
            if (instance == null) {
                instance = new TaskExecutor();
            }
        }
        return instance;
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        delegateExecutor.postToMainThread(runnable);
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        delegateExecutor.executeOnDiskIO(runnable);
    }

    @Override
    public boolean isMainThread() {
        return delegateExecutor.isMainThread();
    }
}
