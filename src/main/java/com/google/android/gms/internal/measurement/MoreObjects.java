/*
 * Static factory for ToStringHelper, which it names after the object's simple class name.
 */
package com.google.android.gms.internal.measurement;

public final class MoreObjects {
    private MoreObjects() {
    }

    public static ToStringHelper toStringHelper(Object object) {
        // A null object throws NullPointerException at getClass.
        return new ToStringHelper(object.getClass().getSimpleName());
    }
}
