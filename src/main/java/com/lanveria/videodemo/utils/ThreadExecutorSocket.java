/*
 * Holds one lazily made cached thread pool for socket tasks. Calling shutdown clears the shared
 * instance, so the next getInstance builds a new pool.
 */
package com.lanveria.videodemo.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 连接任务的线程池; shutdown 之后 getInstance 给出新的线程池
 */
public class ThreadExecutorSocket {
    private static ThreadExecutorSocket mInstance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static synchronized ThreadExecutorSocket getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadExecutorSocket();
        }
        return mInstance;
    }

    public void execute(Runnable task) {
        mExecutor.execute(task);
    }

    public void shutdown() {
        synchronized (ThreadExecutorSocket.class) {
            // Clears the shared reference only while it still points here, so shutting down an old
            // instance leaves a newer one in place.
            if (mInstance == this) {
                mInstance = null;
            }
        }
        // Runs after the lock is released. Once this runs, execute on this instance is refused by
        // the executor.
        mExecutor.shutdown();
    }
}
