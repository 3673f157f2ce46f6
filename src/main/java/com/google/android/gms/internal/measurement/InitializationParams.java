/*
 * Immutable holder of an initialization id, a startup Bundle and an origin string. The Bundle is
 * kept as given, so later changes made through another reference show here.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/** Initialization parameters: an id, the startup bundle and the origin. */
public final class InitializationParams {
    public final long id;
    public final Bundle bundle;
    public final String origin;

    public InitializationParams(long id, Bundle bundle, String origin) {
        this.id = id;
        this.bundle = bundle;
        this.origin = origin;
    }
}
