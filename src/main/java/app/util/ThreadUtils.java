/*
 * Provides a shared fixed-size background thread pool and a helper for running work on the main
 * thread.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadUtils {
    public static final ThreadPoolExecutor executor;
    public static final Handler mainHandler;

    static {
        int cpuNumber = Runtime.getRuntime().availableProcessors();
        // Core and maximum size are both the processor count with a floor of 5. For example, 8
        // cores gives 8 threads and 2 cores gives 5.
        if (cpuNumber < 5) {
            cpuNumber = 5;
        }
        // The queue holds at most 128 tasks. With every thread busy and the queue full, the
        // default policy rejects new work with an exception.
        executor = new ThreadPoolExecutor(cpuNumber, cpuNumber, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(128));

        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static void post(Runnable runnable) {
        // On the main thread the runnable runs at once and synchronously. Elsewhere it is queued
        // on the main looper.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
