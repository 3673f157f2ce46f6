/*
 * Runs measurement work on one named background thread, in the order it was posted, and lets code
 * assert that it is running on that thread.
 */
package measurement;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** The runtime's one background thread. */
public final class Worker {
    private final ScheduledExecutorService executor;
    private volatile Thread thread;

    public Worker() {
        // The thread factory records the thread it makes, and checkOnWorkerThread compares against
        // it; until a task is first posted, thread is null and the check throws.
        executor = Executors.newSingleThreadScheduledExecutor(task -> thread = new Thread(task, "Measurement Worker"));
    }

    public void post(Runnable task) {
        postDelayed(task, 0L);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        executor.schedule(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                Log.e("FA", "Task exception on worker thread", e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    public void checkOnWorkerThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }
}
