/*
 * Lazily builds three shared execution paths behind one process-wide instance: an unbounded cached
 * thread pool, a TaskLimiter constructed with 4, and a Handler on the main looper. start sends a
 * runnable straight to the pool, limitExecute sends it through the limiter, and postToUI queues it
 * on the main thread. Each of these members is created on first use with double-checked locking,
 * and the class shows no way to shut any of them down.
 */
package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

import com.lorlabex.tools.limiter.TaskLimiter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Description: 通用线程池
 */
public class ThreadPools {

    private static ThreadPools instance;
    private Handler mainHandler;

    /**
     * Gives each pool thread a distinct name, so the first thread is "KG-Thread-0", the next
     * "KG-Thread-1", and so on.
     */
    private AtomicInteger threadNumber = new AtomicInteger(0);

    private ExecutorService executorService;

    private TaskLimiter numberLimiter;

    private ThreadPools() {}

    public static ThreadPools getInstance() {
        if (instance == null) {
            synchronized (ThreadPools.class) {
                if (instance == null) {
                    instance = new ThreadPools();
                }
            }
        }
        return instance;
    }

    public ExecutorService getThreadPools() {
        if (executorService == null) {
            synchronized (this) {
                if (executorService == null) {
                    // A core size of 0 with a SynchronousQueue means tasks never wait in a queue.
                    // Each execute either hands the task to an idle thread or starts a new one.
                    // Threads idle for 60 seconds exit, so the pool can shrink back to zero
                    // threads.
                    executorService = new ThreadPoolExecutor(
                            0,
                            Integer.MAX_VALUE,
                            60L,
                            TimeUnit.SECONDS,
                            new SynchronousQueue<Runnable>(),
                            new ThreadFactory() {
                                @Override
                                public Thread newThread(Runnable r) {
                                    String name = "KG-Thread-" + threadNumber.getAndIncrement();
                                    KGLog.i("[sdk-log]", "[ThreadPools|newThread]==> name: " + name);
                                    return new Thread(r, name);
                                }
                            });
                }
            }
        }
        return executorService;
    }

    private TaskLimiter taskLimiter() {
        if (numberLimiter == null) {
            synchronized (this) {
                if (numberLimiter == null) {
                    // Created once per ThreadPools with the argument 4; limitExecute is the only
                    // path here that uses it.
                    numberLimiter = new TaskLimiter(4);
                }
            }
        }
        return numberLimiter;
    }

    public void start(Runnable runnable) {
        getThreadPools().execute(runnable);
    }

    public void limitExecute(Runnable runnable) {
        taskLimiter().execute(runnable);
    }

    public Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (ThreadPools.class) {
                if (mainHandler == null) {
                    // Bound to the main looper, so tasks posted through postToUI run on the UI
                    // thread whichever thread posts them.
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }

    public static void postToUI(Runnable task) {
        getInstance().getMainHandler().post(task);
    }

}
