package com.google.android.gms.internal.ads;

/** The failure of a messenger request. */
public class fr extends Exception {
    public fr(String message) {
        super(message);
    }
}
