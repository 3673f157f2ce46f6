/*
 * Holds two public flags for the install referrer retrieval, which callers set directly, together
 * with the runtime they belong to.
 */
package measurement;

/** The state of the install referrer's retrieval, and the runtime it belongs to. */
public final class InstallState {
    public MeasurementRuntime host;
    public boolean active;
    public boolean complete;

    public InstallState(MeasurementRuntime host) {
        this.host = host;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isComplete() {
        return complete;
    }
}
