/*
 * Pairs a shared AdjustableLimit with a snapshot of its value. The snapshot does not follow later
 * changes to the limit.
 */
package limits;

/** A request to raise the limit, taken when its value was {@link #current}. */
public final class LimitRequest {
    public final AdjustableLimit limit;
    public final long current;

    public LimitRequest(AdjustableLimit limit, long current) {
        this.limit = limit;
        this.current = current;
    }
}
