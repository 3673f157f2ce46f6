/*
 * A connectivity broadcast receiver that ignores every broadcast; it only has to be registered and
 * later unregistered.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Connectivity broadcasts; the state itself is read from the ConnectivityManager. */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
