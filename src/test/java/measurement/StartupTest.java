/*
 * Starts runtimes through Harness with prepared preferences, metadata, databases and
 * initialization params. It then checks what startup stores, logs and registers, and how later
 * dispatch tasks change the runtime state.
 */
package measurement;

import static measurement.Harness.app;
import static measurement.Harness.logged;
import static measurement.Harness.onWorker;
import static measurement.Harness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import app.tasks.DispatchTask;

import com.google.android.gms.internal.ads.AppReceiver;
import com.google.android.gms.internal.measurement.BundleReceiver;
import com.google.android.gms.internal.measurement.InitializationParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The metadata denies analytics storage and carries an ads application id. With it, startup
     * initializes every component, logs its start, sets first open to the launch time and stores
     * both ids. It stores consent from source -10 with analytics storage denied, sets up the TCF
     * listener and trigger task, sets the startup flag and registers an AppReceiver for both
     * measurement broadcasts.
     */
    @Test
    public void startupInitializesEveryComponentAndStoresTheIds() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("google_analytics_default_allow_analytics_storage", false);
        metaData.putString("com.google.android.gms.ads.APPLICATION_ID", "ca-app-pub-1~2");
        Harness.setMetaData(metaData);
        MeasurementRuntime runtime = start("1:1:android:a", null);
        assertTrue(logged("App measurement initialized, version 119002"));
        assertTrue(logged("To enable debug logging run"));
        assertFalse(logged("Not all components initialized"));
        assertEquals(runtime.componentCount, runtime.initializedComponents.get());
        assertEquals(runtime.launchTime, runtime.state.firstOpen.get());
        assertEquals("1:1:android:a", runtime.state.preferences().getString("gmp_app_id", null));
        assertEquals("ca-app-pub-1~2", runtime.state.preferences().getString("admob_app_id", null));
        ConsentState consent = runtime.state.storedConsent();
        assertEquals(-10, consent.source);
        assertFalse(consent.isGranted(ConsentType.ANALYTICS_STORAGE));
        assertNotNull(runtime.recorder.tcfListener);
        assertNotNull(runtime.recorder.triggerTask);
        assertTrue(runtime.state.startupFlag.get());
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver instanceof AppReceiver
                    && wrapper.intentFilter.hasAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")
                    && wrapper.intentFilter.hasAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
        }
        assertTrue(registered);

        // Initializing a second time fails, and onWorker surfaces that failure as
        // ExecutionException.
        DispatchTask again = new DispatchTask(runtime, new StartupParams(null, "1:1:android:a"), 7);
        ExecutionException e = assertThrows(ExecutionException.class, () -> onWorker(runtime, again));
        assertEquals("Can't initialize twice", e.getCause().getMessage());
    }

    /**
     * A stored first open time of 5 survives startup. With no GMP app id the bundle consent still
     * applies: stored consent and DMA consent both come out with source 30, and ad storage is
     * denied.
     */
    @Test
    public void firstOpenIsKeptAndBundleConsentAppliesWithoutGmpAppId() throws Exception {
        app().getSharedPreferences("com.google.android.gms.measurement.prefs", 0).edit().putLong("first_open_time", 5L).commit();
        Bundle bundle = new Bundle();
        bundle.putString("ad_storage", "denied");
        bundle.putString("ad_user_data", "granted");
        MeasurementRuntime runtime = start(null, new InitializationParams(1L, bundle, "app"));
        assertEquals(5L, runtime.state.firstOpen.get());
        assertEquals(30, runtime.state.storedConsent().source);
        assertFalse(runtime.state.storedConsent().isGranted(ConsentType.AD_STORAGE));
        assertEquals(30, runtime.state.storedDmaConsent().source);
    }

    /**
     * With measurement disabled in stored preferences, startup logs that the receiver is not
     * registered or enabled and that uploading is not possible, but logs nothing of the kind for
     * the service.
     */
    @Test
    public void disabledMeasurementLogsWhyUploadingIsNotPossible() throws Exception {
        app().getSharedPreferences("com.google.android.gms.measurement.prefs", 0).edit().putBoolean("measurement_enabled", false).commit();
        start("1:1:android:a", null);
        assertTrue(logged("AppMeasurementReceiver not registered/enabled"));
        assertFalse(logged("AppMeasurementService not registered/enabled"));
        assertTrue(logged("Uploading is not possible. App measurement disabled"));
    }

    /**
     * A stored GMP app id that differs from the new one makes startup log the recheck, clear the
     * app instance id, reset first open to the launch time, store the new id and delete the local
     * database. The stored enabled setting survives.
     */
    @Test
    public void changedGmpAppIdResetsStateButKeepsTheEnabledSetting() throws Exception {
        app().getSharedPreferences("com.google.android.gms.measurement.prefs", 0).edit()
                .putString("gmp_app_id", "1:1:android:old").putBoolean("measurement_enabled", true)
                .putString("app_instance_id", "old-instance").putLong("first_open_time", 5L).commit();
        // Creates the database file so its deletion can be seen.
        app().openOrCreateDatabase("google_app_measurement_local.db", 0, null).close();
        MeasurementRuntime runtime = start("1:1:android:new", null);
        assertTrue(logged("Rechecking which service to use due to a GMP App Id change"));
        assertEquals(Boolean.TRUE, runtime.state.measurementEnabledSetting());
        assertNull(runtime.state.appInstanceId.get());
        assertEquals(runtime.launchTime, runtime.state.firstOpen.get());
        assertEquals("1:1:android:new", runtime.state.preferences().getString("gmp_app_id", null));
        assertFalse(app().getDatabasePath("google_app_measurement_local.db").exists());
    }

    /**
     * Selector 5 run on the test thread hands the task to the worker, where fire checks its
     * thread. The task fires once, and running the same task again on the worker does not fire it
     * a second time.
     */
    @Test
    public void scheduledTaskFiresOnceAndDefersFromTheMainThread() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        List<String> fired = new ArrayList<>();
        DelayedTask task = new DelayedTask() {
            @Override
            public void fire() {
                runtime.worker.checkOnWorkerThread();
                fired.add("fired");
            }
        };
        task.startTime = 1L;
        DispatchTask posted = new DispatchTask(5, runtime, task);
        posted.run();
        // Waits for the worker to run the task that was handed over.
        onWorker(runtime, () -> { });
        assertEquals(1, fired.size());
        onWorker(runtime, posted);
        assertEquals(1, fired.size());

        // Writing a TCF string to the default preferences reaches the listener set up at startup.
        // The sleep gives the resulting work time before the worker is drained, after which the
        // string is stored as stored_tcf_param.
        app().getSharedPreferences(app().getPackageName() + "_preferences", 0).edit().putString("IABTCF_TCString", "CP1").commit();
        Thread.sleep(700);
        onWorker(runtime, () -> { });
        assertEquals("CP1", runtime.state.preferences().getString("stored_tcf_param", null));
    }

    /**
     * Selector 9 with the same app id twice leaves the instance id alone; a new id is cached in
     * the identity and clears the stored instance id.
     */
    @Test
    public void changedAppIdResetsTheIdentity() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        runtime.state.appInstanceId.set("instance");
        new DispatchTask(9, runtime.recorder, "first").run();
        new DispatchTask(9, runtime.recorder, "first").run();
        assertEquals("instance", runtime.state.appInstanceId.get());
        new DispatchTask(9, runtime.recorder, "second").run();
        assertEquals("second", runtime.identity().cachedId);
        assertNull(runtime.state.appInstanceId.get());
    }

    /**
     * Selector 11 answers with the current session id under "r". With last activity at 1 ms past
     * the epoch, the session counts as expired and the answer is null. Denied analytics storage
     * and a throwing receiver are each logged instead.
     */
    @Test
    public void sessionIdNeedsConsentAndAnUnexpiredSession() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        List<Object> answers = new ArrayList<>();
        // Null answers are kept as null so the expired case can be checked by position.
        BundleReceiver receiver = result -> answers.add(result == null ? null : result.getLong("r"));
        new DispatchTask(11, receiver, runtime.recorder).run();
        assertEquals(List.of(runtime.state.sessionId.get()), answers);
        runtime.state.lastActivity.set(1L);
        new DispatchTask(11, receiver, runtime.recorder).run();
        assertNull(answers.get(1));
        runtime.state.storeConsent(ConsentState.fromBundle(0, bundleOf("analytics_storage", "denied")));
        new DispatchTask(11, receiver, runtime.recorder).run();
        assertTrue(logged("Analytics storage consent denied; will not get session id"));
        BundleReceiver failing = result -> {
            throw new RemoteException("gone");
        };
        new DispatchTask(11, failing, runtime.recorder).run();
        assertTrue(logged("getSessionId failed with exception android.os.RemoteException: gone"));
    }

    private static Bundle bundleOf(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Selector 12 with false stores the setting as false, and the runtime then reports measurement
     * off.
     */
    @Test
    public void measurementCanBeDisabled() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        onWorker(runtime, new DispatchTask(12, false, runtime.recorder));
        assertEquals(Boolean.FALSE, runtime.state.measurementEnabledSetting());
        assertFalse(runtime.isMeasurementEnabled());
    }

    /**
     * A DMA consent from source 30 is stored, logged and sent to the service. A later one from
     * source 40 is logged as lower precedence and leaves the stored ad_user_data denied.
     */
    @Test
    public void dmaConsentIsStoredOnlyWhenItTakesPrecedence() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        runtime.recorder.applyDmaConsent(DmaConsent.fromBundle(30, bundleOf("ad_user_data", "denied")), false);
        Harness.settle(runtime);
        assertEquals(30, runtime.state.storedDmaConsent().source);
        assertTrue(logged("Setting DMA consent(FE) 30;0;null;null"));
        assertTrue(Harness.service.received.contains("sendDmaState: 30;0;null;null"));
        runtime.recorder.applyDmaConsent(DmaConsent.fromBundle(40, bundleOf("ad_user_data", "granted")), false);
        Harness.settle(runtime);
        assertTrue(logged("Lower precedence consent source ignored, proposed source 40"));
        assertEquals(ConsentValue.DENIED, runtime.state.storedDmaConsent().adUserData);
    }
}
