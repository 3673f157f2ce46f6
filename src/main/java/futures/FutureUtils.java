/*
 * Utility for reading the result of a future that has already completed.
 */
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class FutureUtils {
    private FutureUtils() {
    }

    /** The result of a future that is already done, waiting through interrupts. */
    public static <V> V getDone(Future<V> future) throws ExecutionException {
        // A future that is not done throws IllegalStateException instead of blocking.
        if (!future.isDone()) {
            throw new IllegalStateException("Future was expected to be done: " + future);
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Because the future is done, get returns or throws at once. An
                    // ExecutionException passes through, and a cancelled future throws
                    // CancellationException.
                    return future.get();
                } catch (InterruptedException e) {
                    // An interrupt is recorded and get is retried. The finally block restores the
                    // interrupt so the caller still sees it.
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
