package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/** Initialization parameters: an id, the startup bundle G and the origin E. */
public final class v0_2 {
    public final long x;
    public final Bundle G;
    public final String E;

    public v0_2(long x, Bundle G, String E) {
        this.x = x;
        this.G = G;
        this.E = E;
    }
}
