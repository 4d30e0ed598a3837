/*
 * One shared cached pool that makes threads as jobs arrive, reuses idle ones and names each one
 * "TaskExecutor".
 */
package com.torsavel.mobile.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs short background jobs (sends, lookups) off the caller's thread. */
public class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TaskExecutor");
        // Daemon threads do not keep the process alive for jobs that are still pending.
        t.setDaemon(true);
        return t;
    });

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
