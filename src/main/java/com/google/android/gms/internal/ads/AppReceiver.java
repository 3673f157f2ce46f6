/*
 * Listens for broadcasts and, on the TRIGGERS_AVAILABLE action, posts the runtime's
 * EventRecorder.fetchTriggers to the runtime's worker.
 */
package com.google.android.gms.internal.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import measurement.MeasurementRuntime;

/** The app receiver: on TRIGGERS_AVAILABLE the runtime fetches trigger URIs from the service. */
public class AppReceiver extends BroadcastReceiver {
    private final MeasurementRuntime runtime;

    public AppReceiver(MeasurementRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant keeps a null action from throwing. Every other action is
        // ignored.
        if ("com.google.android.gms.measurement.TRIGGERS_AVAILABLE".equals(intent.getAction())) {
            // The method reference reads runtime.recorder at posting time. The fetch itself runs
            // later on the worker, not inside onReceive.
            runtime.worker.post(runtime.recorder::fetchTriggers);
        }
    }
}
