/*
 * Offers a static hook called before flags are read. The hook does nothing, so calling it has no
 * effect.
 */
package com.google.android.gms.internal.measurement;

/** Feature-set hook read before the flags; this build has no feature set to load. */
public final class FlagHooks {
    private FlagHooks() {
    }

    public static void beforeFlagRead() {
    }
}
