/*
 * Stand-in for the platform's ThreadPools: named one-off tasks on an in-memory pool. Each task runs
 * with the submitter's RequestContext. The runner calls awaitQuiescence to wait until every
 * submitted task, including tasks submitted by tasks, has finished.
 */
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final Object LOCK = new Object();
    private static final List<Throwable> FAILURES = new ArrayList<>();
    private static int running;

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static void executeOnce(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        synchronized (LOCK) {
            running++;
        }
        POOL.execute(() -> {
            Thread.currentThread().setName(name);
            RequestContext.setCurrent(ctx);
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error("task " + name + " failed", t);
                synchronized (LOCK) {
                    FAILURES.add(t);
                }
            } finally {
                RequestContext.setCurrent(null);
                synchronized (LOCK) {
                    running--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    /** Stand-in: blocks until no submitted task is running; returns and clears the tasks' failures. */
    public static List<Throwable> awaitQuiescence() throws InterruptedException {
        synchronized (LOCK) {
            while (running > 0) {
                LOCK.wait();
            }
            List<Throwable> failures = new ArrayList<>(FAILURES);
            FAILURES.clear();
            return failures;
        }
    }
}
