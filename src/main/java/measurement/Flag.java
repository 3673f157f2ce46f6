/*
 * Pairs a setting's name with a current value that can be changed and that each read may override.
 */
package measurement;

/** A named setting with its current value. */
public final class Flag<T> {
    public final String name;
    public T value;

    public Flag(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A non-null override wins; otherwise the stored value is returned, and it may itself be null.
     */
    public T get(T override) {
        return override != null ? override : value;
    }
}
