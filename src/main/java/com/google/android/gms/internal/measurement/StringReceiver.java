/*
 * Callback that receives a single String value, which may be null, from its caller.
 */
package com.google.android.gms.internal.measurement;

/** Receives one value; handed in by the caller. */
public interface StringReceiver {
    void onResult(String value);
}
