package com.google.android.gms.internal.measurement;

public final class q4_2 {
    private q4_2() {
    }

    public static g5 B(Object object) {
        return new g5(object.getClass().getSimpleName());
    }
}
