/*
 * Stand-in for the ERP platform (kd.bos): runs tasks on a thread pool; each task is a request of its
 * own, so its ThreadCache is emptied when it ends.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;

public class ThreadService {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(5, task -> {
        Thread thread = new Thread(task, "fi-thread-service");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext context) {
        return POOL.submit(() -> {
            try {
                return task.call();
            } finally {
                ThreadCache.clear();
            }
        });
    }
}
