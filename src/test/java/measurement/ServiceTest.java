/*
 * Starts a runtime through Harness and checks how its service client binds to, calls, loses and
 * rebinds the measurement service, as well as dynamite calls and upload job scheduling. Calls that
 * belong on the worker go through onWorker; the others run on the test thread.
 */
package measurement;

import static measurement.Harness.app;
import static measurement.Harness.logged;
import static measurement.Harness.onWorker;
import static measurement.Harness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Looper;
import android.os.RemoteException;

import app.tasks.DispatchTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.measurement.StringReceiver;
import com.google.android.gms.internal.measurement.UploadEligibility;
import com.google.android.gms.measurement.AppMeasurementJobService;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Adapter;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Startup binds the client to the Harness service, and once it connects, the calls queued
     * meanwhile run: a value request for the package and the DMA state. Disconnecting on the
     * worker unbinds the one connection.
     */
    @Test
    public void clientBindsAndRunsQueuedCalls() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        assertSame(Harness.service, runtime.serviceClient.service);
        assertTrue(Harness.service.received.contains("requestValue: " + app().getPackageName()));
        assertTrue(Harness.service.received.contains("sendDmaState: 100;-;null;null"));
        onWorker(runtime, runtime.serviceClient::disconnect);
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    @Test
    public void currentScreenIsSentOrTheFailureLogged() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        String packageName = app().getPackageName();
        // Selector 15 sends the given screen; a null screen still sends, with 0 and nulls in its
        // fields.
        new DispatchTask(15, new ScreenInfo(3L, "Home", "HomeActivity"), runtime.serviceClient).run();
        new DispatchTask(15, null, runtime.serviceClient).run();
        assertTrue(Harness.service.received.contains("sendCurrentScreen: 3, Home, HomeActivity, " + packageName));
        assertTrue(Harness.service.received.contains("sendCurrentScreen: 0, null, null, " + packageName));
        // A service whose every method throws RemoteException shows that the failure is logged
        // with the exception; a null service is logged with a different message.
        runtime.serviceClient.service = (MeasurementService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MeasurementService.class}, (proxy, method, args) -> {
                    throw new RemoteException("gone");
                });
        new DispatchTask(15, null, runtime.serviceClient).run();
        assertTrue(logged("Failed to send current screen to the service android.os.RemoteException: gone"));
        runtime.serviceClient.service = null;
        new DispatchTask(15, null, runtime.serviceClient).run();
        assertTrue(logged("Failed to send current screen to service"));
    }

    /**
     * A disconnect drops the service and logs it, and a dead binding rebinds at once without a
     * retry executor. A failed connection result drops the service and creates a retry executor;
     * with the retry delay at zero, the retry reconnects.
     */
    @Test
    public void disconnectedAndFailedConnectionsDropTheService() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        // The one bound connection is the runtime's ServiceConnector, so its callbacks can be
        // called directly.
        ServiceConnector connector = (ServiceConnector) shadowOf(app()).getBoundServiceConnections().get(0);
        connector.onServiceDisconnected(new ComponentName("com.google.android.gms", "MeasurementService"));
        Harness.settle(runtime);
        assertNull(runtime.serviceClient.service);
        assertTrue(logged("Disconnected from device MeasurementService"));

        connector.onBindingDied(null);
        Harness.settle(runtime);
        assertSame(Harness.service, runtime.serviceClient.service);
        assertNull(runtime.serviceClient.retryExecutor);

        onWorker(runtime, new DispatchTask(17, new ConnectionResult(7777), connector));
        assertNull(runtime.serviceClient.service);
        assertNotNull(runtime.serviceClient.retryExecutor);
        onWorker(runtime, () -> runtime.serviceClient.disconnect());
        // The delay is a static flag shared by every test, so it is put back to 5000 in finally
        // even if a step fails.
        Flags.serviceRetryDelay.value = 0L;
        try {
            onWorker(runtime, new DispatchTask(17, new ConnectionResult(7777), connector));
            // The retry runs on its own executor rather than the worker, so a fixed sleep gives it
            // time before settle waits out what it posted.
            Thread.sleep(200);
            Harness.settle(runtime);
        } finally {
            Flags.serviceRetryDelay.value = 5000L;
        }
        assertSame(Harness.service, runtime.serviceClient.service);
    }

    /**
     * Selector 14 sets the interceptor on the worker. Setting the same adapter again is accepted,
     * a different one throws "EventInterceptor already set.", and null clears it.
     */
    @Test
    public void interceptorIsSetOnce() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        AppMeasurementDynamiteService dynamite = new AppMeasurementDynamiteService(runtime);
        Adapter first = new Adapter(null, null);
        onWorker(runtime, new DispatchTask(14, first, dynamite));
        onWorker(runtime, new DispatchTask(14, first, dynamite));
        // The worker's exception comes back from Harness.onWorker wrapped in ExecutionException,
        // hence getCause.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> onWorker(runtime, new DispatchTask(14, new Adapter(null, null), dynamite)));
        assertEquals("EventInterceptor already set.", e.getCause().getMessage());
        onWorker(runtime, new DispatchTask(14, null, dynamite));
        assertNull(runtime.recorder.interceptor);
    }

    /**
     * Selector 6 answers the receiver with the recorder's app instance id.
     */
    @Test
    public void dynamiteLambdaAnswersWithAppInstanceId() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        runtime.recorder.appInstanceId.set("instance-1");
        List<String> answers = new ArrayList<>();
        onWorker(runtime, new DispatchTask(6, new AppMeasurementDynamiteService(runtime), (StringReceiver) answers::add));
        assertEquals(List.of("instance-1"), answers);
    }

    /**
     * Startup schedules a job for AppMeasurementJobService, and uploads count as eligible.
     * Starting the job returns true, so work continues after the call; once the main looper runs,
     * it logs completion and finishes the job. Turning measurement off makes eligibility
     * MEASUREMENT_DISABLED.
     */
    @Test
    public void uploadJobIsScheduledAndFinished() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        assertEquals(UploadEligibility.CLIENT_UPLOAD_ELIGIBLE, runtime.uploadScheduler.uploadEligibility());
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        assertEquals(AppMeasurementJobService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        AppMeasurementJobService jobService = Robolectric.buildService(AppMeasurementJobService.class).create().get();
        assertTrue(jobService.onStartJob(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("[sgtm] AppMeasurementJobService processed last Scion upload request."));
        assertTrue(shadowOf(jobService).getIsJobFinished());
        runtime.state.setMeasurementEnabledSetting(false);
        assertEquals(UploadEligibility.MEASUREMENT_DISABLED, runtime.uploadScheduler.uploadEligibility());
    }
}
