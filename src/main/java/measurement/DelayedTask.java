/*
 * Base for tasks that fire once. startTime is volatile, so a change made on one thread is seen by
 * others.
 */
package measurement;

/** A task that fires once after being scheduled; startTime is 0 while nothing is pending. */
public abstract class DelayedTask {
    public volatile long startTime;

    public abstract void fire();
}
