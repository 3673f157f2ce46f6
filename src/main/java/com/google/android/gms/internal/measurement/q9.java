package com.google.android.gms.internal.measurement;

/** Feature-set hook read before the flags; this build has no feature set to load. */
public final class q9 {
    private q9() {
    }

    public static void b() {
    }
}
