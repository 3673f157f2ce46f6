/*
 * Checked exception carrying the message that IpcConnection.fail sets on every waiting and pending
 * request.
 */
package com.google.android.gms.internal.ads;

/** The failure of a messenger request. */
public class RequestFailedException extends Exception {
    public RequestFailedException(String message) {
        super(message);
    }
}
