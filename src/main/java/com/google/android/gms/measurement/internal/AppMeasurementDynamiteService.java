/*
 * Wraps a MeasurementRuntime and answers app instance id queries from the runtime's EventRecorder.
 */
package com.google.android.gms.measurement.internal;

import com.google.android.gms.internal.measurement.StringReceiver;

import measurement.MeasurementRuntime;

public final class AppMeasurementDynamiteService {
    public final MeasurementRuntime runtime;

    public AppMeasurementDynamiteService(MeasurementRuntime runtime) {
        this.runtime = runtime;
    }

    /** Answers the callback with the recorder's app instance id. */
    public static void getAppInstanceId(AppMeasurementDynamiteService service, StringReceiver callback) {
        // The callback runs on the calling thread. It receives null when no id is set, for example
        // after AppIdentity.resetIdentity.
        callback.onResult(service.runtime.recorder.appInstanceId.get());
    }
}
