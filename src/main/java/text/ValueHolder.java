/*
 * A mutable link in a chain: each holder carries one value and a reference to the next holder.
 */
package text;

/** One value in a chain of values. */
public final class ValueHolder {
    public ValueHolder next;
    public Object value;
}
