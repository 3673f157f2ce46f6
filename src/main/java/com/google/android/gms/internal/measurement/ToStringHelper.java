/*
 * Formats a name and a linked list of ValueHolders as "Name{a, b}", printing the values in the
 * order they were linked.
 */
package com.google.android.gms.internal.measurement;

import text.ValueHolder;

/** Builds "Name{value, value}": values are appended by linking a new holder at {@link #tail}. */
public final class ToStringHelper {
    private final String name;
    /**
     * head is a sentinel whose value is never printed. tail starts on it, so the first holder
     * linked becomes head.next.
     */
    private final ValueHolder head = new ValueHolder();
    public ValueHolder tail = head;

    ToStringHelper(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        String separator = "";
        // Printing starts after the sentinel, with no separator before the first value. Holders
        // "a" then "b" under name "Foo" give "Foo{a, b}", and no holders give "Foo{}".
        for (ValueHolder holder = head.next; holder != null; holder = holder.next) {
            text.append(separator).append(holder.value);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
