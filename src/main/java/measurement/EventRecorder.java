/*
 * Keeps the app-side measurement state and acts on it. Consent goes to PersistedState when its
 * source takes precedence. DMA consent is posted to the worker as a DispatchTask, and user
 * properties and the TCF string go to the measurement preferences. Trigger URIs go round a loop:
 * fetchTriggers asks the service and passes the result to DispatchTask kind 10, processTriggers
 * registers one queued URI at a time with MeasurementManager, and each outcome returns to the
 * worker through DispatchTask kind 21.
 */
package measurement;

import android.adservices.measurement.MeasurementManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.OutcomeReceiver;

import app.tasks.DispatchTask;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import support.Adapter;

/** Records the app's measurement state: consent, user properties and trigger registration. */
public final class EventRecorder extends RuntimeComponent {
    /**
     * Cleared by AppIdentity.resetIdentity and read by
     * AppMeasurementDynamiteService.getAppInstanceId. The atomic reference makes a write on one
     * thread visible to readers on others.
     */
    public final AtomicReference<String> appInstanceId = new AtomicReference<>();
    public final InstallState referrer;
    /**
     * ArrayDeque has no locking; processTriggers touches it only after checkOnWorkerThread.
     */
    private final ArrayDeque<TriggerUri> pendingTriggers = new ArrayDeque<>();
    public SharedPreferences.OnSharedPreferenceChangeListener tcfListener;
    public ScheduledTask tcfTask;
    public ScheduledTask triggerTask;
    public ScheduledTask retryTask;
    public Adapter interceptor;
    public ConsentState consent;
    public boolean collecting;
    public boolean registering;
    public boolean backgroundRestricted;
    public int retryDelay = 1;

    public EventRecorder(MeasurementRuntime runtime) {
        super(runtime);
        referrer = new InstallState(runtime);
    }

    /** Stores the consent when its source takes precedence over the stored one. */
    public void applyConsent(ConsentState consent, boolean fromManifest) {
        MeasurementRuntime runtime = runtime();
        // PersistedState.canApplyConsent decides by source. A rejected consent is only logged,
        // together with its source.
        if (runtime.state.canApplyConsent(consent.source)) {
            runtime.state.storeConsent(consent);
            runtime.log.verbose.logWith(consent, "Setting consent");
        } else {
            runtime.log.info.logWith(consent.source, "Lower precedence consent source ignored, proposed source");
        }
    }

    public void initializeConsent(ConsentState consent) {
        this.consent = consent;
    }

    /** Stored through DispatchTask kind 13 on the worker. */
    public void applyDmaConsent(DmaConsent consent, boolean fromStartup) {
        runtime().worker.post(new DispatchTask(13, consent, this));
    }

    /** User properties are kept in the measurement preferences under their name. */
    public void setUserProperty(String origin, String name, String value, boolean fromApi) {
        // apply writes asynchronously. A null value removes the key, as Editor.putString defines.
        runtime().state.preferences().edit().putString(name, value).apply();
    }

    /** Keeps the app's TCF string when it has changed. */
    public void refreshTcfData() {
        checkOnWorkerThread();
        PersistedState state = runtime().state;
        String tcString = state.tcfPreferences().getString("IABTCF_TCString", null);
        // Objects.equals treats two nulls as equal, so a string that is absent and was never
        // stored logs nothing. A string that has been removed stores null, which removes the
        // stored copy.
        if (!Objects.equals(tcString, state.preferences().getString("stored_tcf_param", null))) {
            state.preferences().edit().putString("stored_tcf_param", tcString).apply();
            runtime().log.debug.log("Tcf preferences changed");
        }
    }

    public void startCollection() {
        collecting = true;
        runtime().log.debug.log("Data collection started");
    }

    public void setMeasurementEnabled(Boolean enabled, boolean persist) {
        checkOnWorkerThread();
        runtime().log.debug.logWith(enabled, "Setting app measurement enabled (FE)");
        // Without persist, the call only logs the value, which may be null.
        if (persist) {
            runtime().state.setMeasurementEnabledSetting(enabled);
        }
    }

    public ArrayDeque<TriggerUri> pendingTriggers() {
        // Returns the live deque, not a copy, so callers add to the same queue that
        // processTriggers drains.
        return pendingTriggers;
    }

    /** Asks the service for trigger URIs and hands them to DispatchTask kind 10. */
    public void fetchTriggers() {
        ServiceClient client = runtime().service();
        // service.triggerUris is called inside the lambda given to call, with the metadata from
        // appMetadata(false). Its result is handled on the worker by DispatchTask kind 10, not
        // inside the callback.
        client.call(service -> runtime().worker.post(new DispatchTask(10, this, service.triggerUris(client.appMetadata(false)))));
    }

    /** Registers the next pending trigger, unless one is being registered; kind 21 takes the outcome. */
    public void processTriggers() {
        checkOnWorkerThread();
        // While registering is true nothing is polled, so only one registration is in flight and
        // other triggers stay queued. Until something clears registering, later calls return
        // without polling.
        TriggerUri trigger = registering ? null : pendingTriggers.poll();
        if (trigger == null) {
            return;
        }
        registering = true;
        MeasurementRuntime runtime = runtime();
        // Gathers both outcome paths into one future: the receiver's result or error, and any
        // exception thrown while starting the registration.
        CompletableFuture<Object> outcome = new CompletableFuture<>();
        try {
            // With Runnable::run as the executor, the receiver's methods run on whatever thread
            // the system delivers them on.
            MeasurementManager.get(runtime.context).registerTrigger(Uri.parse(trigger.uri), Runnable::run,
                    new OutcomeReceiver<Object, Exception>() {
                        @Override
                        public void onResult(Object result) {
                            outcome.complete(result);
                        }

                        @Override
                        public void onError(Exception error) {
                            outcome.completeExceptionally(error);
                        }
                    });
        } catch (RuntimeException e) {
            // A synchronous failure completes the future here, so kind 21 still receives the
            // outcome.
            outcome.completeExceptionally(e);
        }
        // If the future is already complete, whenComplete runs the lambda on this thread at once.
        // Either way, kind 21 runs on the worker with the future and an Adapter holding this
        // recorder and the trigger.
        outcome.whenComplete((result, error) -> runtime.worker.post(new DispatchTask(21, outcome, new Adapter(this, trigger))));
    }
}
