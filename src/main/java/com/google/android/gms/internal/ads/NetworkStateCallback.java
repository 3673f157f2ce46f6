package com.google.android.gms.internal.ads;

import android.net.ConnectivityManager;

/** The network callback that a NetworkMonitor registers. */
public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
}
