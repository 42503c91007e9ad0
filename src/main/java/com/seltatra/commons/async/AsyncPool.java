/*
 * Process-wide executor for background work, created eagerly with the class and shared through
 * get().
 */
package com.seltatra.commons.async;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsyncPool {

    private static final AsyncPool INSTANCE = new AsyncPool();
    /**
     * A cached pool reuses idle threads and starts new ones without limit. The threads are
     * daemons, so they never keep the JVM from exiting, and all of them share the name async-pool.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "async-pool");
        t.setDaemon(true);
        return t;
    });

    private AsyncPool() {
    }

    public static AsyncPool get() {
        return INSTANCE;
    }

    /**
     * Typed as a plain Executor, which offers callers only execute.
     */
    public Executor executor() {
        return executor;
    }
}
