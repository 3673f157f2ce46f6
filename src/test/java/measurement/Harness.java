/*
 * Starts MeasurementRuntime instances for tests, with LocalMeasurementService bound under the
 * measurement service component name, and waits out the asynchronous work they begin. settle and
 * onWorker synchronise tests with the worker thread, and setMetaData must run before start to be
 * seen at startup.
 */
package measurement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.internal.measurement.InitializationParams;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the host: binds the stand-in service, starts the runtime and waits for its worker. */
public final class Harness {
    /**
     * Replaced by every start, so it refers to the service of the most recently started runtime.
     */
    public static LocalMeasurementService service;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setMetaData(Bundle metaData) {
        // Writes straight into the shadow package info that the package manager serves, so it
        // affects only runtimes started afterwards.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = metaData;
    }

    public static MeasurementRuntime start(String gmpAppId, InitializationParams params) throws Exception {
        service = new LocalMeasurementService();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName("com.google.android.gms", "MeasurementService"), service);
        MeasurementRuntime runtime = new MeasurementRuntime(app(), new StartupParams(params, gmpAppId));
        settle(runtime);
        return runtime;
    }

    /** Lets the worker and the main looper finish what they were handed. */
    public static void settle(MeasurementRuntime runtime) throws Exception {
        // Each round waits for the worker to drain, then runs the main looper dry. Three rounds
        // let work that bounces between the two finish a few handoffs deep.
        for (int i = 0; i < 3; i++) {
            onWorker(runtime, () -> { });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void onWorker(MeasurementRuntime runtime, Runnable task) throws Exception {
        // Wrapping the task in a FutureTask makes a failure surface here as ExecutionException
        // instead of being logged by Worker; the ten-second bound turns a stuck worker into a
        // TimeoutException.
        FutureTask<Void> future = new FutureTask<>(task, null);
        runtime.worker.post(future);
        future.get(10, TimeUnit.SECONDS);
    }

    public static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.contains(text));
    }
}
