/*
 * Serializes tasks: dispatch adds them to a lock-free queue, and a running flag flipped by
 * compare-and-set lets only one loop on the underlying Dispatcher exist at a time. The loop pulls
 * tasks through nextTask, which stops the loop only after confirming the queue is empty.
 */
package dispatch;

import app.tasks.DispatchTask;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** Runs queued tasks one at a time, in order, through one loop on the underlying dispatcher. */
public final class BoundedDispatcher {
    private static final AtomicIntegerFieldUpdater<BoundedDispatcher> RUNNING =
            AtomicIntegerFieldUpdater.newUpdater(BoundedDispatcher.class, "running");
    public final Dispatcher dispatcher;
    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * The flag is 0 when no loop runs and 1 while one does. It changes only through RUNNING or
     * through nextTask's reset.
     */
    private volatile int running;

    public BoundedDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Queues the task and starts the loop when none is running. */
    public void dispatch(Runnable task) {
        queue.add(task);
        // Only the caller that flips the flag from 0 to 1 starts a loop. Other callers just leave
        // their task for the running loop.
        if (RUNNING.compareAndSet(this, 0, 1)) {
            Runnable first = nextTask();
            if (first != null) {
                dispatcher.dispatch(this, new DispatchTask(-1, first, this));
            }
        }
    }

    /** The next task, or null after marking the loop stopped when the queue is empty. */
    public Runnable nextTask() {
        while (true) {
            Runnable task = queue.poll();
            if (task != null) {
                return task;
            }
            // Resetting before the recheck closes a race. Suppose thread B adds task T after poll
            // returned null but while running was still 1; B's compareAndSet fails, so this loop
            // must pick up T. Here the loop sets 0, sees T, wins the flip back to 1 and loops to
            // return T.
            running = 0;
            // If B has already reclaimed the flag, B's loop owns the queue and this one stops.
            if (queue.isEmpty() || !RUNNING.compareAndSet(this, 0, 1)) {
                return null;
            }
        }
    }
}
