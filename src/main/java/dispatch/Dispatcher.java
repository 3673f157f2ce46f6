/*
 * The executor that a BoundedDispatcher hands its loop to. dispatch receives the BoundedDispatcher
 * itself along with the task to run.
 */
package dispatch;

/** The underlying dispatcher of a BoundedDispatcher; the caller hands it in. */
public interface Dispatcher {
    boolean isDispatchNeeded(BoundedDispatcher dispatcher);

    void dispatch(BoundedDispatcher dispatcher, Runnable task);
}
