/*
 * Keeps the context and ConnectivityManager that a network callback or receiver was registered
 * with, so dispatch tasks given this monitor can unregister through the same objects.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;

/** Holds what network callbacks and receivers are registered with, so they can be unregistered. */
public final class NetworkMonitor {
    public final Context context;
    public final ConnectivityManager connectivityManager;

    public NetworkMonitor(Context context) {
        this.context = context;
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
    }
}
