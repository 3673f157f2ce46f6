/*
 * Callback for a single Bundle result, which may be null. onResult may throw RemoteException, so
 * callers must handle it.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.RemoteException;

/** Receives a result as a Bundle (null for none); handed in by the caller. */
public interface BundleReceiver {
    void onResult(Bundle result) throws RemoteException;
}
