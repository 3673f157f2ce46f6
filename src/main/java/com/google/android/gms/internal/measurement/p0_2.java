package com.google.android.gms.internal.measurement;

/** Receives one value; handed in by the caller. */
public interface p0_2 {
    void a(String value);
}
