/*
 * Wraps a string so it can be passed as a log value; toString returns the wrapped text unchanged.
 */
package measurement;

/** A value marked as safe to log. */
public final class SafeValue {
    private final String value;

    SafeValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
