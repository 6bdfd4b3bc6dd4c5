package com.meizu.advertise.api;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One worker thread for the library's background work; its tasks run one at a time, in the order
 * they were given.
 */
public class AdHandler {
    /**
     * Daemon, so queued tasks never keep the process from exiting. With one thread, a long task
     * holds up every task after it.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AdHandler");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Returns at once; the task runs later on the "AdHandler" thread.
     */
    public static void runOnWorkThread(Runnable task) {
        WORKER.execute(task);
    }
}
