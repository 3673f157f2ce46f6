package com.google.android.gms.measurement.internal;

import com.google.android.gms.internal.measurement.p0_2;

import measurement.MeasurementRuntime;

public final class AppMeasurementDynamiteService {
    public final MeasurementRuntime x;

    public AppMeasurementDynamiteService(MeasurementRuntime x) {
        this.x = x;
    }

    /** Answers the callback with the recorder's app instance id. */
    public static void $r8$lambda$W3cgi1t5N0SU6fYxM9Fsh5qQfPc(AppMeasurementDynamiteService service, p0_2 callback) {
        callback.a(service.x.recorder.appInstanceId.get());
    }
}
