/*
 * Lazily builds and caches one thread pool per task priority, keyed by the enum's ordinal, and
 * hands it out as an Executor. forPriority is synchronized, so concurrent callers never create two
 * pools for the same slot. Each pool's daemon threads set their Android thread priority when they
 * start, then run the pool's worker loop.
 */
package com.sollavex.filemanager.util;

import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared thread pool per {@link BackgroundTask.TaskPriority}. The pools' threads run at the
 * Android thread priority that matches the task priority.
 */
public class ExecutorFactory {
    /**
     * Sized to the number of priority values, so every ordinal has a slot; a slot stays null until
     * its first request.
     */
    private static final ExecutorService[] POOLS =
            new ExecutorService[BackgroundTask.TaskPriority.values().length];

    private ExecutorFactory() {
    }

    public static synchronized Executor forPriority(BackgroundTask.TaskPriority priority) {
        if (priority == null) {
            // A null priority shares the NORMAL pool.
            priority = BackgroundTask.TaskPriority.NORMAL;
        }
        int index = priority.ordinal();
        if (POOLS[index] == null) {
            POOLS[index] = createPool(priority);
        }
        return POOLS[index];
    }

    private static ExecutorService createPool(final BackgroundTask.TaskPriority priority) {
        final int threadPriority = threadPriorityOf(priority);
        ThreadFactory factory = new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable r) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the new thread because Process.setThreadPriority(int) changes
                        // the calling thread; calling it in newThread would change the creating
                        // thread instead.
                        Process.setThreadPriority(threadPriority);
                        r.run();
                    }
                }, "task-" + priority.name().toLowerCase() + "-" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
        // Processor count clamped to 2..4, for example 8 cores gives 4 and 1 core gives 2; LOW
        // then uses a single thread.
        int threads = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 4));
        if (priority == BackgroundTask.TaskPriority.LOW) {
            threads = 1;
        }
        // With core size equal to max and an unbounded queue, the pool never grows past threads
        // and extra tasks wait in order.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        // Idle threads end after 30 seconds, and the factory makes new ones on demand.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static int threadPriorityOf(BackgroundTask.TaskPriority priority) {
        switch (priority) {
            case LOW:
                return Process.THREAD_PRIORITY_LOWEST;
            case HIGH:
                // One step more favorable than plain background.
                return Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_MORE_FAVORABLE;
            case HIGHER:
                return Process.THREAD_PRIORITY_DEFAULT;
            case NORMAL:
            default:
                return Process.THREAD_PRIORITY_BACKGROUND;
        }
    }
}
