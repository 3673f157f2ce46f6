/*
 * Runs one of many small jobs, chosen by the integer kind, against a target and an argument fixed
 * at construction. The jobs cover IPC binder setup and timeouts, app set ID storage, WebView
 * script execution, startup of the measurement runtime and upload controller, consent and DMA
 * handling, trigger URI registration with retry, service-connection recovery, network-listener
 * teardown, limit raising and listener delivery. run() switches on kind and casts target and
 * argument to the types that branch expects, so a mismatched object makes the cast throw
 * ClassCastException. Many measurement branches check that they run on the worker thread before
 * changing shared runtime, persisted state and recorder fields. Every kind without its own case
 * runs a dispatcher loop that reuses this instance and its mutable target to drain a
 * BoundedDispatcher queue.
 */
package app.tasks;

import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import appset.AppSetException;
import appset.AppSetStore;

import base.Callbacks;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.util.DefaultClock;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.internal.ads.AppReceiver;
import com.google.android.gms.internal.ads.NetworkStateCallback;
import com.google.android.gms.internal.ads.RequestFailedException;
import com.google.android.gms.internal.measurement.BundleReceiver;
import com.google.android.gms.internal.measurement.FlagHooks;
import com.google.android.gms.internal.measurement.InitializationParams;
import com.google.android.gms.internal.measurement.MoreObjects;
import com.google.android.gms.internal.measurement.StringReceiver;
import com.google.android.gms.internal.measurement.TcfPreferenceListener;
import com.google.android.gms.internal.measurement.ToStringHelper;
import com.google.android.gms.internal.measurement.UploadEligibility;
import com.google.android.gms.measurement.internal.AppMeasurementDynamiteService;
import com.google.android.gms.tasks.TaskCompletionSource;

import common.DeferredTask;
import common.JobHandler;

import contexts.EmptyContext;

import coroutines.ExceptionHandling;

import dispatch.BoundedDispatcher;

import events.Event;

import functions.Relay;

import futures.FutureUtils;
import futures.Listener;
import futures.ListenerRegistry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import limits.AdjustableLimit;
import limits.LimitRequest;

import measurement.AppIdentity;
import measurement.AppMetadata;
import measurement.ComponentHost;
import measurement.ConditionalProperty;
import measurement.Config;
import measurement.ConsentState;
import measurement.ConsentType;
import measurement.ConsentValue;
import measurement.Database;
import measurement.DelayedTask;
import measurement.DeviceInfo;
import measurement.DmaConsent;
import measurement.Evaluator;
import measurement.EventRecorder;
import measurement.Fetcher;
import measurement.Flag;
import measurement.Flags;
import measurement.InstallState;
import measurement.JobCallbacks;
import measurement.LogChannel;
import measurement.Logger;
import measurement.LongPreference;
import measurement.MeasurementRuntime;
import measurement.MeasurementService;
import measurement.MeasurementUtils;
import measurement.MetadataStore;
import measurement.NetworkChecker;
import measurement.Packer;
import measurement.PersistedState;
import measurement.RuntimeComponent;
import measurement.SafeValue;
import measurement.ScheduledTask;
import measurement.ScreenInfo;
import measurement.ServiceCall;
import measurement.ServiceClient;
import measurement.ServiceConnector;
import measurement.ServiceTask;
import measurement.SessionManager;
import measurement.StartupParams;
import measurement.StorageComponent;
import measurement.StringPreference;
import measurement.TriggerUri;
import measurement.UploadBridge;
import measurement.UploadController;
import measurement.UploadPrefs;
import measurement.UploadScheduler;
import measurement.Worker;

import network.NetworkMonitor;
import network.NetworkReceiver;

import results.AppSetResult;

import support.Adapter;

import text.ValueHolder;

import web.JavascriptSupport;
import web.MessagePort;
import web.PortHolder;
import web.ScriptWebView;

/**
 * Runnable whose work is selected by {@link #kind}; {@link #target} and {@link #argument} carry its inputs.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch of run(). Values 0 to 26 have their own cases, and every other value,
     * negative ones included, falls to the dispatcher loop. Only kind 21 changes what toString
     * prints.
     */
    public final int kind;
    /**
     * Not final because runDispatchLoop overwrites it with each queued Runnable it fetches. After
     * a re-dispatch, the same instance resumes with the task it fetched last.
     */
    public Object target;
    /**
     * Its type depends on kind, and for several kinds it holds the owner (the recorder, connector,
     * controller or registry) rather than the payload.
     */
    public final Object argument;


    /**
     * Takes argument first and kind last. The other general constructor takes kind first and
     * target second, so a caller must match the order to the signature it picks. Both store the
     * same three fields.
     */
    public DispatchTask(Object argument, Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The kind-first form. Target and argument land in the same fields as with the argument-first
     * constructor.
     */
    public DispatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }


    /**
     * Fixed to kind 19. On run, the runnable is appended to the controller's pending tasks and the
     * queue is processed.
     */
    public DispatchTask(UploadController controller, Runnable runnable) {
        this.kind = 19;
        this.target = controller;
        this.argument = runnable;
    }

    /**
     * Builds the upload controller's components in a fixed order on the worker thread, then prunes
     * stale data and starts the controller. It runs for kind 20 and reads the controller from
     * argument, not target.
     */
    private final void initializeMeasurement() {
        UploadController controller = (UploadController) this.argument;
        controller.worker().checkOnWorkerThread();
        // Each component receives the controller and is initialized before it is stored, so a
        // component created later can reach the ones stored earlier through the controller.
        controller.networkChecker = new NetworkChecker(controller);
        Database database = new Database(controller);
        database.initialize();
        controller.database = database;
        // Preconditions.checkNotNull throws NullPointerException if the controller has no host.
        // That aborts startup before the prefs, metadata, evaluator and packer exist.
        controller.registry().host = Preconditions.checkNotNull(controller.host);
        UploadPrefs uploadPrefs = new UploadPrefs(controller);
        uploadPrefs.initialize();
        controller.uploadPrefs = uploadPrefs;
        MetadataStore metadataStore = new MetadataStore(controller);
        metadataStore.initialize();
        controller.metadataStore = metadataStore;
        Evaluator evaluator = new Evaluator(controller);
        evaluator.initialize();
        controller.evaluator = evaluator;
        Packer packer = new Packer(controller);
        packer.initialize();
        controller.packer = packer;
        controller.fetcher = new Fetcher(controller);
        // A mismatch between created and initialized components only logs an error. Startup
        // carries on and still marks the controller initialized.
        if (controller.componentCount != controller.initializedCount) {
            Logger log = controller.log();
            log.error.logWithTwo(controller.componentCount, "Not all upload components initialized", controller.initializedCount);
        }
        controller.initialized.set(true);
        controller.log().verbose.log("UploadController is now fully initialized");
        controller.worker().checkOnWorkerThread();
        Database current = controller.database;
        // checkComponent is applied to each database reference fetched from the controller before
        // use, both for removeExpired and for the trigger-URI pruning below.
        UploadController.checkComponent(current);
        current.removeExpired();
        Database store = controller.database;
        UploadController.checkComponent(store);
        store.checkOnWorkerThread();
        store.checkInitialized();
        // The pruning below runs only when the store reports that it exists. A retention flag of 0
        // turns it off entirely.
        if (store.exists()) {
            Flag<Long> retention = Flags.triggerUriRetention;
            if (retention.get(null) != 0L) {
                SQLiteDatabase sqlite = store.writable();
                String[] args = new String[2];
                MeasurementRuntime runtime = (MeasurementRuntime) store.runtime;
                args[0] = String.valueOf(runtime.clock.currentTimeMillis());
                args[1] = String.valueOf(retention.get(null));
                // Deletes rows whose timestamp lies more than the retention window away from now,
                // in either direction. With now 10000 and retention 3000, rows at 6000 and 14000
                // are deleted and a row at 8000 stays. Both values are bound as strings, and the
                // cast makes SQLite compare against an integer instead of text.
                int rowsDeleted = sqlite.delete("trigger_uris", "abs(timestamp_millis - ?) > cast(? as integer)", args);
                if (rowsDeleted > 0) {
                    Logger log = runtime.log;
                    MeasurementRuntime.checkService(log);
                    log.verbose.logWith(rowsDeleted, "Deleted stale trigger uris. rowsDeleted");
                }
            }
        }
        // The creation time is written only once. A stored 0 means it was never set, and later
        // starts keep the first value.
        if (controller.uploadPrefs.createdTime.get() == 0L) {
            controller.uploadPrefs.createdTime.set(controller.clock().currentTimeMillis());
        }
        // start() comes last, after every component and cleanup step above is in place.
        controller.start();
    }

    // Doubles the limit's value if no one else has changed it meanwhile.
    private void raiseLimit() {
        LimitRequest request = (LimitRequest) this.target;
        long current = request.current;
        // For current 5 it proposes 10. If current is 0 or negative, or doubling overflows to a
        // negative number, max returns current and the same value is proposed.
        long max = Math.max(2L * current, current);
        AdjustableLimit limit = request.limit;
        // compareAndSet succeeds only if the value still equals the one captured in the request.
        // If another thread changed it in between, that change wins and nothing is logged.
        if (limit.value.compareAndSet(current, max)) {
            AdjustableLimit.logger.log(Level.WARNING, "Increased {0} to {1}", new Object[]{limit.name, Long.valueOf(max)});
        }
    }

    // Runs queued tasks; after 16 of them hands the rest back to the dispatcher if it asks for that.
    private void runDispatchLoop() {
        // Counts how many queued tasks have been fetched in this pass. The initial target runs
        // before the first fetch.
        int count = 0;
        BoundedDispatcher owner;
        do {
            // A throwing task is handed to the coroutine exception handler and the loop continues,
            // so one failure doesn't stop the drain.
            try {
                ((Runnable) target).run();
            } catch (Throwable e) {
                ExceptionHandling.handle(EmptyContext.INSTANCE, e);
            }
            owner = (BoundedDispatcher) argument;
            // A null next task means the queue is empty, and the loop exits without
            // re-dispatching.
            Runnable next = owner.nextTask();
            if (next == null) {
                return;
            }
            // Storing the next task in target lets the re-dispatch below resume from it instead of
            // rerunning the task that just finished.
            target = next;
        } while (++count < 16 || !owner.dispatcher.isDispatchNeeded(owner));
        // Hands this same object back to the dispatcher, so the task now held in target runs in a
        // fresh dispatch.
        owner.dispatcher.dispatch(owner, this);
    }


    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // On success the connection moves to state 2 and a ConnectionTask is queued on the
                // client's executor. A null binder, or a RemoteException while wrapping it, fails
                // the connection with a message instead.
                IpcConnection connection = (IpcConnection) this.target;
                IBinder binder = (IBinder) this.argument;
                // The lock is held for the whole update, so other synchronized users of the
                // connection see the messenger, the state and any failure together.
                synchronized (connection) {
                    // The default failure text, used when the binder is null. If wrapping throws,
                    // it is replaced by the exception message.
                    String message = "Null service connection";
                    if (binder != null) {
                        try {
                            connection.messenger = new Adapter(binder);
                            connection.state = 2;
                            connection.client.executor.execute(new ConnectionTask(connection, 1));
                            // Returning here skips fail(). Only the null-binder and exception
                            // paths reach it.
                            return;
                        } catch (RemoteException e) {
                            message = e.getMessage();
                        }
                    }
                    connection.fail(0, message);
                }
                return;
            }
            case 1: {
                IpcConnection connection = (IpcConnection) this.target;
                // Only the id is taken from the request. The live entry is looked up again under
                // the lock, so a request that was already answered and removed is not timed out.
                int requestId = ((IpcRequest) this.argument).id;
                synchronized (connection) {
                    IpcRequest request = connection.pendingRequests.get(requestId);
                    if (request != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                        connection.pendingRequests.remove(requestId);
                        request.fail(new RequestFailedException("Timed out waiting for response"));
                        // Called after removing the timed-out request, so the connection can react
                        // when it has no pending work left.
                        connection.checkIdle();
                    }
                }
                return;
            }
            case 2: {
                AppSetStore store = (AppSetStore) this.target;
                TaskCompletionSource source = (TaskCompletionSource) this.argument;
                // Reads the stored id and its last-used time. A missing time reads as -1.
                Context context = store.context;
                String appSetId = context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE).getString("app_set_id", null);
                long lastUsed = store.context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE).getLong("app_set_id_last_used_time", -1L);
                // the stored id expires 390 days after it was last used
                long expiry = lastUsed == -1L ? -1L : 33696000000L + lastUsed;
                // Without a last-used time the expiry is -1, so any clock value exceeds it and a
                // new id is generated. With lastUsed 1000, the id stays valid until 33696001000.
                if (appSetId == null || DefaultClock.getInstance().currentTimeMillis() > expiry) {
                    appSetId = UUID.randomUUID().toString();
                    try {
                        // commit() writes synchronously and returns false on failure. A false
                        // result becomes an AppSetException, so the task fails instead of
                        // returning an id that wasn't saved.
                        if (AppSetStore.preferences(context).edit().putString("app_set_id", appSetId).commit()) {
                            // The last-used time is refreshed before the creation time is written.
                            // If the creation-time write fails, the new id stays stored but the
                            // task still fails.
                            AppSetStore.updateLastUsedTime(context);
                            SharedPreferences preferences = AppSetStore.preferences(context);
                            long currentTimeMillis = DefaultClock.getInstance().currentTimeMillis();
                            if (!preferences.edit().putLong("app_set_id_creation_time", currentTimeMillis).commit()) {
                                Log.e("AppSet", "Failed to store app set ID creation time for App " + context.getPackageName());
                                throw new AppSetException("Failed to store the app set ID creation time.");
                            }
                        } else {
                            Log.e("AppSet", "Failed to store app set ID generated for App " + context.getPackageName());
                            throw new AppSetException("Failed to store the app set ID.");
                        }
                    } catch (AppSetException e) {
                        source.setException(e);
                        return;
                    }
                } else {
                    try {
                        // A still-valid id only has its last-used time refreshed, which moves its
                        // expiry forward.
                        AppSetStore.updateLastUsedTime(context);
                    } catch (AppSetException e) {
                        source.setException(e);
                        return;
                    }
                }
                // Reached only after every needed write succeeded. The second value passed to
                // AppSetResult is always 1 here.
                source.setResult(new AppSetResult(appSetId, 1));
                return;
            }
            case 3: {
                PortHolder holder = (PortHolder) this.target;
                MessagePort port = (MessagePort) this.argument;
                AtomicReference reference = holder.reference;
                // requireNonNull throws NullPointerException before any callbacks are installed if
                // the holder has no reference.
                Objects.requireNonNull(reference);
                // The port's first callback is a Relay built over the holder's reference, so
                // incoming values are handed into that reference.
                port.setCallbacks(new Relay(reference, 9), new Callbacks(18));
                return;
            }
            case 4: {
                WebView webView = (ScriptWebView) this.target;
                String script = (String) this.argument;
                boolean supported;
                // The probe result is kept in a static field, so the probe runs only while that
                // field is still null. The class lock keeps two tasks from probing at the same
                // time.
                synchronized (JavascriptSupport.class) {
                    if (JavascriptSupport.supported == null) {
                        try {
                            // Evaluating an empty function serves as the probe. An
                            // IllegalStateException marks evaluateJavascript as unusable, and
                            // later tasks use the URL fallback.
                            webView.evaluateJavascript("(function(){})()", null);
                            JavascriptSupport.supported = Boolean.TRUE;
                        } catch (IllegalStateException e) {
                            JavascriptSupport.supported = Boolean.FALSE;
                        }
                    }
                    // The cached answer is copied while the lock is held, so the choice below uses
                    // one consistent value.
                    supported = JavascriptSupport.supported;
                }
                if (supported) {
                    webView.evaluateJavascript(script, null);
                } else {
                    // The fallback runs the script by loading it as a javascript: URL.
                    webView.loadUrl("javascript:".concat(script));
                }
                return;
            }
            case 5: {
                ComponentHost host = (ComponentHost) this.target;
                // verify() runs on every attempt, including attempts that end up reposting.
                host.verify();
                // When deferral is requested, this same task is posted back to the worker and
                // nothing else happens now. The later run repeats these checks.
                if (Callbacks.shouldDefer()) {
                    host.worker().post(this);
                    return;
                }
                DelayedTask task = (DelayedTask) this.argument;
                // Clearing startTime before fire() makes the task one-shot: a second run finds 0
                // and skips fire().
                boolean pending = task.startTime != 0L;
                task.startTime = 0L;
                if (pending) {
                    task.fire();
                }
                return;
            }
            case 6:
                // Delegates to the service's static helper, passing the receiver that gets the
                // instance id.
                AppMeasurementDynamiteService.getAppInstanceId((AppMeasurementDynamiteService) this.target, (StringReceiver) this.argument);
                return;
            case 7: {
                // Starts the measurement runtime on its worker thread. It builds the components,
                // logs diagnostics, registers the receiver, resolves consent defaults, reconciles
                // stored ids and schedules trigger fetching. persisted.startupFlag is set only
                // after all of that finishes without throwing.
                MeasurementRuntime runtime = (MeasurementRuntime) this.argument;
                StartupParams params = (StartupParams) this.target;
                Worker worker = runtime.worker;
                MeasurementRuntime.checkService(worker);
                worker.checkOnWorkerThread();
                Config config = runtime.config;
                // Device info, app identity, storage and service client are created and stored on
                // the runtime in this order, before the init-once steps below.
                DeviceInfo deviceInfo = new DeviceInfo(runtime);
                deviceInfo.initialize();
                runtime.deviceInfo = deviceInfo;
                InitializationParams initParams = params.initParams;
                // Without initialization params, the identity is created with id 0.
                long initId = initParams == null ? 0L : initParams.id;
                AppIdentity identity = new AppIdentity(runtime, params.appIdentifier, initId);
                identity.initialize();
                AppIdentity appIdentity = runtime.appIdentity = identity;
                StorageComponent storage = new StorageComponent(runtime);
                storage.initialize();
                runtime.storageComponent = storage;
                ServiceClient client = new ServiceClient(runtime);
                client.initialize();
                runtime.serviceClient = client;
                MeasurementUtils utils = runtime.utils;
                // Each init-once component is guarded by its initialized flag, and a second call
                // throws IllegalStateException. After onInitialize, each one increments the
                // runtime's initializedComponents counter, which is compared with componentCount
                // further down.
                if (utils.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                utils.onInitialize();
                ((MeasurementRuntime) utils.runtime).initializedComponents.incrementAndGet();
                utils.initialized = true;
                PersistedState state = runtime.state;
                if (state.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                state.onInitialize();
                ((MeasurementRuntime) state.runtime).initializedComponents.incrementAndGet();
                state.initialized = true;
                // The identity stored a few lines above is read back from the runtime and put
                // through the same init-once step.
                AppIdentity registered = runtime.appIdentity;
                if (registered.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                registered.onInitialize();
                ((MeasurementRuntime) registered.runtime).initializedComponents.incrementAndGet();
                registered.initialized = true;
                // The scheduler gets both initialize() and the guarded onInitialize step, as the
                // identity does.
                UploadScheduler scheduler = new UploadScheduler(runtime);
                scheduler.initialize();
                runtime.uploadScheduler = scheduler;
                if (scheduler.initialized) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                scheduler.onInitialize();
                ((MeasurementRuntime) scheduler.runtime).initializedComponents.incrementAndGet();
                scheduler.initialized = true;
                Logger log = runtime.log;
                MeasurementRuntime.checkService(log);
                // Manifest defaults are loaded here, after the components exist and before any of
                // the config lookups below.
                config.loadDefaults();
                Long version = 119002L;
                LogChannel info = log.info;
                info.logWith(version, "App measurement initialized, version");
                MeasurementRuntime.checkService(log);
                info.log("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                String appId = appIdentity.appId();
                // The faster-debug hint is logged only when no app id override is set.
                if (TextUtils.isEmpty(runtime.appIdOverride)) {
                    boolean fasterDebug = utils.isFasterDebugApp(appId, config.debugAppProperty);
                    MeasurementRuntime.checkService(log);
                    info.log(fasterDebug ? "Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none." : "To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app ".concat(String.valueOf(appId)));
                }
                MeasurementRuntime.checkService(log);
                log.debug.log("Debug-level message logging enabled");
                int componentCount = runtime.componentCount;
                AtomicInteger initializedComponents = runtime.initializedComponents;
                // As with the upload controller, an incomplete count only logs an error. The
                // runtime is still marked started.
                if (componentCount != initializedComponents.get()) {
                    MeasurementRuntime.checkService(log);
                    log.error.logWithTwo(runtime.componentCount, "Not all components initialized", initializedComponents.get());
                }
                runtime.started = true;
                Worker startedWorker = runtime.worker;
                MeasurementRuntime.checkService(startedWorker);
                startedWorker.checkOnWorkerThread();
                Flag<Boolean> clientUpload = Flags.clientUpload;
                // Client upload counts only when its flag is on and the scheduler reports
                // CLIENT_UPLOAD_ELIGIBLE. Otherwise it stays false.
                boolean uploadEligible;
                if (config.isEnabled(null, clientUpload)) {
                    MeasurementRuntime.checkRegistered(runtime.uploadScheduler);
                    uploadEligible = runtime.uploadScheduler.uploadEligibility() == UploadEligibility.CLIENT_UPLOAD_ELIGIBLE;
                } else {
                    uploadEligible = false;
                }
                FlagHooks.beforeFlagRead();
                boolean triggerFetch = config.isEnabled(null, Flags.triggerFetch);
                MeasurementUtils triggerUtils = runtime.utils;
                boolean canFetchTriggers = false;
                if (triggerFetch) {
                    MeasurementRuntime.checkProvider(triggerUtils);
                    canFetchTriggers = triggerUtils.canFetchTriggers();
                }
                // The receiver is registered when trigger fetching is possible or client upload is
                // eligible. The batches action is added only when the client-upload flag is on.
                if (canFetchTriggers || uploadEligible) {
                    MeasurementRuntime.checkProvider(triggerUtils);
                    triggerUtils.checkOnWorkerThread();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                    MeasurementRuntime utilsRuntime = (MeasurementRuntime) triggerUtils.runtime;
                    if (utilsRuntime.config.isEnabled(null, clientUpload)) {
                        filter.addAction("com.google.android.gms.measurement.BATCHES_AVAILABLE");
                    }
                    AppReceiver receiver = new AppReceiver(utilsRuntime);
                    // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
                    ContextCompat.registerReceiver(utilsRuntime.context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
                    Logger receiverLog = utilsRuntime.log;
                    MeasurementRuntime.checkService(receiverLog);
                    receiverLog.debug.log("Registered app receiver");
                    // Upload is scheduled with the flag's delay only on the client-upload path,
                    // not when trigger fetching alone caused the registration.
                    if (uploadEligible) {
                        MeasurementRuntime.checkRegistered(runtime.uploadScheduler);
                        runtime.uploadScheduler.schedule(Flags.uploadDelay.get(null));
                    }
                }
                PersistedState persisted = runtime.state;
                MeasurementRuntime.checkProvider(persisted);
                // Starts from the stored consent. Manifest or init-bundle defaults may replace it
                // before the recorder is initialized with it.
                ConsentState consent = persisted.storedConsent();
                ConsentValue adStorage = config.consentSetting("google_analytics_default_allow_ad_storage", false);
                ConsentValue analyticsStorage = config.consentSetting("google_analytics_default_allow_analytics_storage", false);
                ConsentValue uninitialized = ConsentValue.UNINITIALIZED;
                ConsentType analyticsType = ConsentType.ANALYTICS_STORAGE;
                EventRecorder recorder = runtime.recorder;
                ConsentState manifestConsent;
                resolve: {
                    // The manifest defaults are used only if at least one of the two is set and
                    // the persisted state accepts source -10. Otherwise the stored source and the
                    // init bundle decide.
                    if (adStorage == uninitialized && analyticsStorage == uninitialized || !persisted.canApplyConsent(-10)) {
                        if (!TextUtils.isEmpty(runtime.identity().gmpAppId())) {
                            int source = consent.source;
                            // With an app id present and a stored source in this set, a fresh
                            // source -10 ConsentState is applied with false and no default consent
                            // is kept.
                            if (source == 0 || source == 10 || source == 30 || source == 40) {
                                MeasurementRuntime.checkModule(recorder);
                                recorder.applyConsent(new ConsentState(-10), false);
                                manifestConsent = null;
                                break resolve;
                            }
                        }
                        Bundle bundle;
                        // The init bundle is tried only when the admob-ignore flag is off, no app
                        // id exists, a bundle exists, source 30 is accepted and the parsed state
                        // has values. If every check passes, manifestConsent keeps the state
                        // parsed inside the condition; otherwise it is null.
                        if (config.isEnabled(null, Flags.ignoreAdmobAppId) || !TextUtils.isEmpty(runtime.identity().gmpAppId()) || initParams == null
                                || (bundle = initParams.bundle) == null || !persisted.canApplyConsent(30) || !(manifestConsent = ConsentState.fromBundle(30, bundle)).hasValues()) {
                            manifestConsent = null;
                        }
                    } else {
                        // Both manifest values go into the map, even when one of them is
                        // UNINITIALIZED.
                        EnumMap<ConsentType, ConsentValue> map = new EnumMap<>(ConsentType.class);
                        map.put(ConsentType.AD_STORAGE, adStorage);
                        map.put(analyticsType, analyticsStorage);
                        manifestConsent = new ConsentState(map, -10);
                    }
                }
                // A chosen default is applied with true and replaces the consent that the recorder
                // is initialized with.
                if (manifestConsent != null) {
                    MeasurementRuntime.checkModule(recorder);
                    recorder.applyConsent(manifestConsent, true);
                    consent = manifestConsent;
                }
                MeasurementRuntime.checkModule(recorder);
                recorder.initializeConsent(consent);
                // DMA consent has its own precedence. A manifest ad-user-data value wins if source
                // -10 outranks the stored source. Otherwise the bundle steps run when there is no
                // app id or the stored source is neither 0 nor 30. In the remaining case an empty
                // source -10 DmaConsent is applied.
                int dmaSource = persisted.storedDmaConsent().source;
                ConsentValue personalization = config.consentSetting("google_analytics_default_allow_ad_personalization_signals", true);
                Logger statusLog = runtime.log;
                // The personalization manifest value is only logged. Nothing else in this method
                // reads it.
                if (personalization != uninitialized) {
                    MeasurementRuntime.checkService(statusLog);
                    statusLog.verbose.logWith(personalization, "Default ad personalization consent from Manifest");
                }
                ConsentValue adUserData = config.consentSetting("google_analytics_default_allow_ad_user_data", true);
                DmaConsent dmaConsent;
                if (adUserData != uninitialized && ConsentState.takesPrecedence(-10, dmaSource)) {
                    MeasurementRuntime.checkModule(recorder);
                    EnumMap<ConsentType, ConsentValue> map = new EnumMap<>(ConsentType.class);
                    map.put(ConsentType.AD_USER_DATA, adUserData);
                    dmaConsent = new DmaConsent(map, -10, null, null);
                    recorder.applyDmaConsent(dmaConsent, true);
                } else if (TextUtils.isEmpty(runtime.identity().gmpAppId()) || dmaSource != 0 && dmaSource != 30) {
                    // Both bundle steps also require no app id, so they do nothing when the branch
                    // was entered only because of the stored source.
                    if (TextUtils.isEmpty(runtime.identity().gmpAppId()) && initParams != null) {
                        Bundle bundle = initParams.bundle;
                        if (bundle != null && ConsentState.takesPrecedence(30, dmaSource)) {
                            DmaConsent bundleConsent = DmaConsent.fromBundle(30, bundle);
                            if (bundleConsent.hasValues()) {
                                MeasurementRuntime.checkModule(recorder);
                                recorder.applyDmaConsent(bundleConsent, true);
                            }
                        }
                    }
                    if (TextUtils.isEmpty(runtime.identity().gmpAppId()) && initParams != null) {
                        Bundle bundle = initParams.bundle;
                        // allow_personalized_ads is set from the bundle only when no
                        // personalized-ads value is stored yet.
                        if (bundle != null && persisted.personalizedAds.get() == null) {
                            Boolean allowed = DmaConsent.adPersonalization(bundle);
                            if (allowed != null) {
                                MeasurementRuntime.checkModule(recorder);
                                String value = allowed.toString();
                                recorder.setUserProperty(initParams.origin, "allow_personalized_ads", value, false);
                            }
                        }
                    }
                } else {
                    MeasurementRuntime.checkModule(recorder);
                    dmaConsent = new DmaConsent(-10, null, null, null);
                    recorder.applyDmaConsent(dmaConsent, true);
                }
                Boolean tcfEnabled = config.getBoolean("google_analytics_tcf_data_enabled");
                Object recorderRuntime = recorder.runtime;
                // A missing TCF setting counts as enabled. Only an explicit false skips the TCF
                // listener.
                if (tcfEnabled == null || tcfEnabled) {
                    MeasurementRuntime.checkService(statusLog);
                    statusLog.debug.log("TCF client enabled.");
                    MeasurementRuntime.checkModule(recorder);
                    recorder.checkOnWorkerThread();
                    MeasurementRuntime owner = (MeasurementRuntime) recorderRuntime;
                    Logger ownerLog = owner.log;
                    MeasurementRuntime.checkService(ownerLog);
                    ownerLog.debug.log("Register tcfPrefChangeListener.");
                    // The listener and its task are created once and then reused. Registration
                    // itself runs on every startup that reaches this point.
                    if (recorder.tcfListener == null) {
                        recorder.tcfTask = new ScheduledTask(recorder, owner, 2);
                        recorder.tcfListener = new TcfPreferenceListener(recorder, 1);
                    }
                    PersistedState ownerState = owner.state;
                    MeasurementRuntime.checkProvider(ownerState);
                    ownerState.tcfPreferences().registerOnSharedPreferenceChangeListener(recorder.tcfListener);
                    MeasurementRuntime.checkModule(recorder);
                    recorder.refreshTcfData();
                }
                LongPreference firstOpen = persisted.firstOpen;
                long storedFirstOpen = firstOpen.get();
                long launchTime = runtime.launchTime;
                // First open is stored only once. A nonzero stored value keeps the earliest launch
                // time.
                if (storedFirstOpen == 0L) {
                    MeasurementRuntime.checkService(statusLog);
                    statusLog.verbose.logWith(launchTime, "Persisting first open");
                    firstOpen.set(launchTime);
                }
                MeasurementRuntime.checkModule(recorder);
                InstallState referrer = recorder.referrer;
                if (referrer.isActive() && referrer.isComplete()) {
                    PersistedState hostState = referrer.host.state;
                    MeasurementRuntime.checkProvider(hostState);
                    hostState.pendingValue.set(null);
                }
                // With measurement disabled, no ids are reconciled. If collection is still
                // enabled, each missing requirement is logged, followed by an error saying
                // uploading is not possible.
                if (!runtime.isMeasurementEnabled()) {
                    if (runtime.isCollectionEnabled()) {
                        MeasurementRuntime.checkProvider(triggerUtils);
                        if (!triggerUtils.hasPermission("android.permission.INTERNET")) {
                            MeasurementRuntime.checkService(statusLog);
                            statusLog.error.log("App is missing INTERNET permission");
                        }
                        if (!triggerUtils.hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
                            MeasurementRuntime.checkService(statusLog);
                            statusLog.error.log("App is missing ACCESS_NETWORK_STATE permission");
                        }
                        Context context = runtime.context;
                        // The receiver and job-service checks are skipped for instant apps and
                        // when config reports the service side.
                        if (!Wrappers.packageManager(context).isCallerInstantApp() && !config.isServiceSide()) {
                            if (!MeasurementUtils.isReceiverEnabled(context)) {
                                MeasurementRuntime.checkService(statusLog);
                                statusLog.error.log("AppMeasurementReceiver not registered/enabled");
                            }
                            Preconditions.checkNotNull(context);
                            boolean serviceEnabled;
                            try {
                                PackageManager packageManager = context.getPackageManager();
                                if (packageManager != null) {
                                    // getServiceInfo throws NameNotFoundException when the
                                    // component isn't declared. That case counts as not enabled,
                                    // the same as a declared but disabled service.
                                    ServiceInfo serviceInfo = packageManager.getServiceInfo(new ComponentName(context,
                                            "com.google.android.gms.measurement.AppMeasurementJobService"), 0);
                                    serviceEnabled = serviceInfo != null && serviceInfo.enabled;
                                } else {
                                    serviceEnabled = false;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                serviceEnabled = false;
                            }
                            if (!serviceEnabled) {
                                MeasurementRuntime.checkService(statusLog);
                                statusLog.error.log("AppMeasurementService not registered/enabled");
                            }
                        }
                        MeasurementRuntime.checkService(statusLog);
                        statusLog.error.log("Uploading is not possible. App measurement disabled");
                    }
                } else {
                    // Ids are reconciled when a GMP app id exists, or when admob ids are not
                    // ignored and an admob id exists.
                    boolean empty = TextUtils.isEmpty(runtime.identity().gmpAppId());
                    StringPreference appInstanceId = persisted.appInstanceId;
                    if (!empty || !config.isEnabled(null, Flags.ignoreAdmobAppId) && !TextUtils.isEmpty(runtime.identity().admobAppId())) {
                        Flag<Boolean> ignoreAdmob = Flags.ignoreAdmobAppId;
                        boolean gmpOnly = config.isEnabled(null, ignoreAdmob);
                        MeasurementRuntime.checkProvider(triggerUtils);
                        String gmpAppId = runtime.identity().gmpAppId();
                        boolean changed;
                        // With admob ids ignored, only a change between two non-empty GMP ids
                        // counts. An id appearing or disappearing does not.
                        if (gmpOnly) {
                            persisted.checkOnWorkerThread();
                            String stored = persisted.preferences().getString("gmp_app_id", null);
                            boolean emptyNew = TextUtils.isEmpty(gmpAppId);
                            boolean emptyStored = TextUtils.isEmpty(stored);
                            if (!emptyNew && !emptyStored) {
                                Preconditions.checkNotNull(gmpAppId);
                                changed = !gmpAppId.equals(stored);
                            } else {
                                changed = false;
                            }
                        } else {
                            persisted.checkOnWorkerThread();
                            String stored = persisted.preferences().getString("gmp_app_id", null);
                            String admobAppId = runtime.identity().admobAppId();
                            persisted.checkOnWorkerThread();
                            // Otherwise the utils compare both the GMP and admob ids, old against
                            // new.
                            changed = triggerUtils.hasAppIdChanged(gmpAppId, stored, admobAppId, persisted.preferences().getString("admob_app_id", null));
                        }
                        // On a change, all preferences are wiped but the measurement-enabled
                        // setting is restored. Local storage is also cleared, the service
                        // connection is reopened, first open is reset to this launch and the
                        // instance id is dropped.
                        if (changed) {
                            MeasurementRuntime.checkService(statusLog);
                            statusLog.info.log("Rechecking which service to use due to a GMP App Id change");
                            persisted.checkOnWorkerThread();
                            Boolean enabledSetting = persisted.measurementEnabledSetting();
                            SharedPreferences.Editor editor = persisted.preferences().edit();
                            editor.clear();
                            editor.apply();
                            if (enabledSetting != null) {
                                persisted.setMeasurementEnabledSetting(enabledSetting);
                            }
                            runtime.storage().clear();
                            runtime.serviceClient.disconnect();
                            runtime.serviceClient.connect();
                            firstOpen.set(launchTime);
                            appInstanceId.set(null);
                        }
                        // The current ids are written on every startup that reaches this branch,
                        // so the next run compares against them. The admob id is stored as null
                        // while it is ignored.
                        String currentGmpAppId = runtime.identity().gmpAppId();
                        persisted.checkOnWorkerThread();
                        SharedPreferences.Editor editor = persisted.preferences().edit();
                        editor.putString("gmp_app_id", currentGmpAppId);
                        editor.apply();
                        String admobAppId = !config.isEnabled(null, ignoreAdmob) ? runtime.identity().admobAppId() : null;
                        persisted.checkOnWorkerThread();
                        SharedPreferences.Editor admobEditor = persisted.preferences().edit();
                        admobEditor.putString("admob_app_id", admobAppId);
                        admobEditor.apply();
                    }
                    // Without analytics-storage consent, the instance id is cleared before it is
                    // copied to the recorder.
                    if (!persisted.storedConsent().isGranted(analyticsType)) {
                        appInstanceId.set(null);
                    }
                    MeasurementRuntime.checkModule(recorder);
                    String instanceId = appInstanceId.get();
                    recorder.appInstanceId.set(instanceId);
                    MeasurementRuntime.checkProvider(triggerUtils);
                    // Loading the class only checks that it is present. If it is absent and
                    // rollouts are stored, they are cleared with a warning.
                    try {
                        ((MeasurementRuntime) triggerUtils.runtime).context.getClassLoader()
                                .loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                    } catch (ClassNotFoundException e) {
                        StringPreference rollouts = persisted.rollouts;
                        if (!TextUtils.isEmpty(rollouts.get())) {
                            MeasurementRuntime.checkService(statusLog);
                            statusLog.warning.log("Remote config removed with active feature rollouts");
                            rollouts.set(null);
                        }
                    }
                    // Uses the same id condition as above. Collection, session and service work
                    // run only when a usable id exists.
                    if (!TextUtils.isEmpty(runtime.identity().gmpAppId()) || !config.isEnabled(null, Flags.ignoreAdmobAppId) && !TextUtils.isEmpty(runtime.identity().admobAppId())) {
                        boolean collectionEnabled = runtime.isCollectionEnabled();
                        SharedPreferences cached = persisted.preferencesCache;
                        // Deferred collection is stored as the inverse of collection-enabled, but
                        // only when neither the preference cache nor the config already holds a
                        // value. A null cache counts as holding none.
                        if ((cached == null || !cached.contains("deferred_analytics_collection")) && !config.hasDeferredCollectionOverride()) {
                            persisted.setDeferredCollection(!collectionEnabled);
                        }
                        if (collectionEnabled) {
                            MeasurementRuntime.checkModule(recorder);
                            recorder.startCollection();
                        }
                        SessionManager sessions = runtime.sessionManager;
                        MeasurementRuntime.checkModule(sessions);
                        sessions.timer.restart();
                        // A fresh AtomicReference is passed to the service request, and nothing in
                        // this method reads it afterwards.
                        runtime.service().requestValue(new AtomicReference<>());
                        runtime.service().sendDmaState(persisted.dmaSettings.value());
                    }
                }
                FlagHooks.beforeFlagRead();
                if (config.isEnabled(null, Flags.triggerFetch)) {
                    MeasurementRuntime.checkProvider(triggerUtils);
                    if (triggerUtils.canFetchTriggers()) {
                        // The delay is max(500, flag × 1000 + a random 0 to 4999 − time since
                        // boot). For example, with a flag of 90, jitter 2000 and elapsed 60000,
                        // the delay is 32000 ms. With elapsed 200000 the sum is negative and is
                        // clamped to 500.
                        long delay = Math.max(500L,
                                Flags.triggerBootDelay.get(null) * 1000L + new Random().nextInt(5000)
                                - runtime.clock.elapsedRealtime());
                        // Only a delay above the 500 ms floor is logged.
                        if (delay > 500L) {
                            MeasurementRuntime.checkService(statusLog);
                            statusLog.verbose.logWith(delay, "Waiting to fetch trigger URIs until some time after boot. Delay in millis");
                        }
                        MeasurementRuntime.checkModule(recorder);
                        recorder.checkOnWorkerThread();
                        // The trigger task is created once and rescheduled by later startups.
                        if (recorder.triggerTask == null) {
                            MeasurementRuntime owner = (MeasurementRuntime) recorderRuntime;
                            recorder.triggerTask = new ScheduledTask(recorder, owner, 0);
                        }
                        recorder.triggerTask.schedule(delay);
                    }
                }
                // Set last, so it stays unset if any earlier step throws.
                persisted.startupFlag.set(true);
                return;
            }
            case 8: {
                // Saves or removes a conditional property for its app, after confirming the
                // controller has started. A null value means removal.
                UploadBridge bridge = (UploadBridge) this.argument;
                bridge.controller.checkStarted();
                ConditionalProperty property = (ConditionalProperty) this.target;
                Object value = property.property.value();
                UploadController controller = bridge.controller;
                if (value == null) {
                    AppMetadata metadata = controller.metadataFor(Preconditions.checkNotNull(property.appId));
                    // Apps without metadata are skipped for both removal and save.
                    if (metadata != null) {
                        controller.removeProperty(property, metadata);
                    }
                    return;
                }
                AppMetadata metadata = controller.metadataFor(Preconditions.checkNotNull(property.appId));
                if (metadata != null) {
                    controller.saveProperty(property, metadata);
                }
                return;
            }
            case 9: {
                MeasurementRuntime runtime = (MeasurementRuntime) ((EventRecorder) this.target).runtime;
                AppIdentity identity = runtime.identity();
                String newId = (String) this.argument;
                String cachedId = identity.cachedId;
                // Only a change away from a known id resets the identity; the first id seen after
                // null is just cached. For example, cached "a" and new "b" resets, while cached
                // null and new "b" does not.
                boolean changed = cachedId != null && !cachedId.equals(newId);
                identity.cachedId = newId;
                if (changed) {
                    runtime.identity().resetIdentity();
                }
                return;
            }
            case 10: {
                EventRecorder recorder = (EventRecorder) this.target;
                recorder.checkOnWorkerThread();
                // Trigger URIs are handled only from API level R upward. On older levels the list
                // is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    List<TriggerUri> list = (List<TriggerUri>) this.argument;
                    MeasurementRuntime runtime = (MeasurementRuntime) recorder.runtime;
                    PersistedState state = runtime.state;
                    MeasurementRuntime.checkProvider(state);
                    SparseArray<Long> timestamps = state.triggerTimestamps();
                    for (TriggerUri trigger : list) {
                        int source = trigger.source;
                        // A trigger is queued when its source has no stored timestamp or the
                        // stored one is older. With a stored 100, a trigger at 150 is queued and
                        // one at 100 is not.
                        if (!timestamps.contains(source) || timestamps.get(source) < trigger.timestamp) {
                            recorder.pendingTriggers().add(trigger);
                        }
                    }
                    // Processing runs even when no trigger was added.
                    recorder.processTriggers();
                }
                return;
            }
            case 11: {
                RuntimeComponent component = (EventRecorder) this.argument;
                SessionManager sessions = ((MeasurementRuntime) component.runtime).sessionManager;
                MeasurementRuntime.checkModule(sessions);
                MeasurementRuntime runtime = (MeasurementRuntime) sessions.runtime;
                PersistedState state = runtime.state;
                MeasurementRuntime.checkProvider(state);
                Long sessionId;
                // A session id is returned only with analytics consent, an unexpired session and a
                // nonzero stored id. In every other case the receiver gets null.
                if (!state.storedConsent().isGranted(ConsentType.ANALYTICS_STORAGE)) {
                    Logger log = runtime.log;
                    MeasurementRuntime.checkService(log);
                    log.notice.log("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    PersistedState current = runtime.state;
                    MeasurementRuntime.checkProvider(current);
                    if (!current.isSessionExpired(runtime.clock.currentTimeMillis()) && current.sessionId.get() != 0L) {
                        sessionId = current.sessionId.get();
                    } else {
                        sessionId = null;
                    }
                }
                if (sessionId != null) {
                    MeasurementRuntime owner = (MeasurementRuntime) component.runtime;
                    BundleReceiver receiver = (BundleReceiver) this.target;
                    MeasurementUtils utils = owner.utils;
                    MeasurementRuntime.checkProvider(utils);
                    // Hands the id to the receiver through the utils helper and returns, skipping
                    // the null delivery below.
                    utils.returnLong(receiver, sessionId);
                    return;
                }
                // A RemoteException while delivering null is logged, not rethrown.
                try {
                    ((BundleReceiver) this.target).onResult(null);
                    return;
                } catch (RemoteException e) {
                    Logger log = ((MeasurementRuntime) component.runtime).log;
                    MeasurementRuntime.checkService(log);
                    log.error.logWith(e, "getSessionId failed with exception");
                    return;
                }
            }
            case 12:
                ((EventRecorder) this.argument).setMeasurementEnabled((Boolean) this.target, true);
                return;
            case 13: {
                RuntimeComponent component = (EventRecorder) this.argument;
                MeasurementRuntime runtime = (MeasurementRuntime) component.runtime;
                PersistedState state = runtime.state;
                MeasurementRuntime.checkProvider(state);
                state.checkOnWorkerThread();
                DmaConsent stored = state.storedDmaConsent();
                DmaConsent proposed = (DmaConsent) this.target;
                // The proposed DMA consent is stored only when its source takes precedence over
                // the stored one. Lower-precedence proposals are logged and dropped.
                boolean precedes = ConsentState.takesPrecedence(proposed.source, stored.source);
                Logger log = runtime.log;
                if (precedes) {
                    SharedPreferences.Editor editor = state.preferences().edit();
                    editor.putString("dma_consent_settings", proposed.serialized);
                    editor.apply();
                    MeasurementRuntime.checkService(log);
                    log.verbose.logWith(proposed, "Setting DMA consent(FE)");
                    MeasurementRuntime owner = (MeasurementRuntime) component.runtime;
                    // The change is pushed as a direct-channel call, or, when the service is
                    // available, as a service task carrying the current app metadata. With
                    // neither, it is only stored.
                    boolean direct = owner.service().usesDirectChannel();
                    ServiceClient client = owner.service();
                    if (direct) {
                        client.checkOnWorkerThread();
                        client.checkInitialized();
                        client.enqueue(new ServiceCall(client, 1));
                    } else {
                        client.checkOnWorkerThread();
                        client.checkInitialized();
                        if (client.isServiceAvailable()) {
                            AppMetadata metadata = client.appMetadata(false);
                            client.enqueue(new ServiceTask(client, metadata, 4));
                        }
                    }
                } else {
                    MeasurementRuntime.checkService(log);
                    log.info.logWith(proposed.source, "Lower precedence consent source ignored, proposed source");
                }
                return;
            }
            case 14: {
                EventRecorder recorder = ((AppMeasurementDynamiteService) this.argument).runtime.recorder;
                MeasurementRuntime.checkModule(recorder);
                Adapter interceptor = (Adapter) this.target;
                recorder.checkOnWorkerThread();
                recorder.checkInitialized();
                // Setting a different non-null interceptor while one is already set fails
                // checkState with IllegalStateException. Passing null clears it, and setting the
                // same one again changes nothing.
                if (interceptor != null && interceptor != recorder.interceptor) {
                    Preconditions.checkState(recorder.interceptor == null, "EventInterceptor already set.");
                }
                recorder.interceptor = interceptor;
                return;
            }
            case 15: {
                ServiceClient client = (ServiceClient) this.argument;
                MeasurementService service = client.service;
                Object clientRuntime = client.runtime;
                // Without a bound service, the screen is not sent and only an error is logged.
                if (service == null) {
                    Logger log = ((MeasurementRuntime) clientRuntime).log;
                    MeasurementRuntime.checkService(log);
                    log.error.log("Failed to send current screen to service");
                    return;
                }
                try {
                    ScreenInfo screen = (ScreenInfo) this.target;
                    // A null screen is sent as id 0 with null names, together with the package
                    // name.
                    if (screen == null) {
                        service.sendCurrentScreen(0L, null, null, ((MeasurementRuntime) clientRuntime).context.getPackageName());
                    } else {
                        service.sendCurrentScreen(screen.id, screen.name, screen.className, ((MeasurementRuntime) clientRuntime).context.getPackageName());
                    }
                    // Called only after a send that didn't throw.
                    client.onRequestSent();
                    return;
                } catch (RemoteException e) {
                    Logger log = ((MeasurementRuntime) client.runtime).log;
                    MeasurementRuntime.checkService(log);
                    log.error.logWith(e, "Failed to send current screen to the service");
                    return;
                }
            }
            case 16:
                // Passes the disconnected component name from target to the client's disconnect
                // handler.
                ServiceClient.onDisconnected(((ServiceConnector) this.argument).client, (ComponentName) this.target);
                return;
            case 17: {
                ServiceClient client = ((ServiceConnector) this.argument).client;
                // The service reference is cleared before either path runs, so the client holds no
                // service while a retry is pending.
                client.service = null;
                // Only error code 7777 with the retry flag on takes the delayed path. Any other
                // result retries the connection immediately.
                if (((MeasurementRuntime) client.runtime).config.isEnabled(null, Flags.serviceRetry) && ((ConnectionResult) this.target).getErrorCode() == 7777) {
                    // A single-thread scheduler is created on first use and kept on the client for
                    // later retries.
                    if (client.retryExecutor == null) {
                        client.retryExecutor = Executors.newScheduledThreadPool(1);
                    }
                    // Schedules a DeferredTask built from this task and 7, to run after the flag's
                    // delay in milliseconds.
                    client.retryExecutor.schedule(new DeferredTask(this, 7), Flags.serviceRetryDelay.get(null), TimeUnit.MILLISECONDS);
                } else {
                    client.retryConnection();
                }
                return;
            }
            case 18: {
                JobHandler handler = (JobHandler) this.target;
                JobParameters jobParameters = (JobParameters) this.argument;
                // Logs the event, then tells the job callbacks that the job is finished, passing
                // the original parameters.
                Log.v("FA", "[sgtm] AppMeasurementJobService processed last Scion upload request.");
                ((JobCallbacks) handler.callbacks).finishJob(jobParameters);
                return;
            }
            case 19: {
                UploadController controller = (UploadController) this.target;
                controller.checkStarted();
                Runnable runnable = (Runnable) this.argument;
                controller.worker().checkOnWorkerThread();
                // The pending list is created on first use. Tasks are appended in arrival order,
                // and processPendingTasks runs after each addition.
                if (controller.pendingTasks == null) {
                    controller.pendingTasks = new ArrayList<>();
                }
                controller.pendingTasks.add(runnable);
                controller.processPendingTasks();
                return;
            }
            case 20:
                initializeMeasurement();
                return;
            case 21: {
                // Handles the completion of a trigger registration future. On success it clears
                // state and moves on to the next trigger; on failure it classifies the cause, then
                // retries, backs off or drops the URI.
                Object callbackObject = this.argument;
                Object future = this.target;
                // 1: retriable, 2: retry with backoff, 3: drop
                int outcome = 2;
                succeeded: {
                    Adapter callback;
                    Throwable cause;
                    failed: {
                        try {
                            // getDone reads the finished future. An ExecutionException supplies
                            // its cause, while a RuntimeException or Error thrown by getDone
                            // itself becomes the cause directly.
                            FutureUtils.getDone((Future) future);
                            break succeeded;
                        } catch (ExecutionException e) {
                            callback = (Adapter) callbackObject;
                            cause = e.getCause();
                            break failed;
                        } catch (RuntimeException e) {
                            cause = e;
                        } catch (Error e) {
                            cause = e;
                        }
                        callback = (Adapter) callbackObject;
                    }
                    EventRecorder recorder = (EventRecorder) callback.owner;
                    recorder.checkOnWorkerThread();
                    recorder.registering = false;
                    MeasurementRuntime runtime = (MeasurementRuntime) recorder.runtime;
                    // Without the classification flag, outcome stays 2 and every failure takes the
                    // backoff path.
                    if (runtime.config.isEnabled(null, Flags.classifyTriggerErrors)) {
                        String message = cause.getMessage();
                        recorder.backgroundRestricted = false;
                        // A null message leaves outcome at 2. IllegalStateException, a "garbage
                        // collected" message or ServiceUnavailableException give 1, and also set
                        // the background-restricted flag when the message contains Background. A
                        // SecurityException not ending in READ_DEVICE_CONFIG gives 3. Anything
                        // else stays 2.
                        if (message != null) {
                            if (!(cause instanceof IllegalStateException) && !message.contains("garbage collected")
                                    && !cause.getClass().getSimpleName().equals("ServiceUnavailableException")) {
                                if (cause instanceof SecurityException && !message.endsWith("READ_DEVICE_CONFIG")) {
                                    outcome = 3;
                                }
                            } else {
                                if (message.contains("Background")) {
                                    recorder.backgroundRestricted = true;
                                }
                                outcome = 1;
                            }
                        }
                    }
                    // Shifts outcome to 0, 1 or 2. The checks below then read 0 as retriable, 1 as
                    // backoff and 2 as drop.
                    outcome--;
                    Logger log = runtime.log;
                    if (outcome != 0) {
                        if (outcome != 1) {
                            MeasurementRuntime.checkService(log);
                            SafeValue appId = Logger.safe(runtime.identity().appId());
                            log.error.logWithTwo(appId, "registerTriggerAsync failed. Dropping URI. App ID, Throwable", cause);
                            // A dropped URI has its callback finished, the delay resets to 1 and
                            // processing moves to the next trigger.
                            callback.finish();
                            recorder.retryDelay = 1;
                            recorder.processTriggers();
                            return;
                        }
                        // The failed trigger is queued again before the code decides whether to
                        // schedule a retry.
                        recorder.pendingTriggers().add((TriggerUri) callback.item);
                        // Once retryDelay exceeds the flag limit, it resets to 1 and no retry is
                        // scheduled. The trigger stays queued for a later pass.
                        if (recorder.retryDelay > Flags.triggerRetryLimit.get(null)) {
                            recorder.retryDelay = 1;
                            MeasurementRuntime.checkService(log);
                            SafeValue appId = Logger.safe(runtime.identity().appId());
                            SafeValue error = Logger.safe(cause.toString());
                            log.warning.logWithTwo(appId, "registerTriggerAsync failed. May try later. App ID, throwable", error);
                            return;
                        }
                        MeasurementRuntime.checkService(log);
                        SafeValue appId = Logger.safe(runtime.identity().appId());
                        SafeValue delay = Logger.safe(String.valueOf(recorder.retryDelay));
                        SafeValue error = Logger.safe(cause.toString());
                        log.warning.logWithThree("registerTriggerAsync failed. App ID, delay in seconds, throwable", appId, delay, error);
                        int delaySeconds = recorder.retryDelay;
                        if (recorder.retryTask == null) {
                            recorder.retryTask = new ScheduledTask(recorder, runtime, 1);
                        }
                        // Each failure doubles the wait. With a limit of 8, retries wait 1, 2, 4
                        // and 8 seconds; on the fifth failure retryDelay is 16, so it resets
                        // without scheduling.
                        recorder.retryTask.schedule(delaySeconds * 1000L);
                        recorder.retryDelay *= 2;
                        return;
                    }
                    MeasurementRuntime.checkService(log);
                    SafeValue appId = Logger.safe(runtime.identity().appId());
                    SafeValue error = Logger.safe(cause.toString());
                    log.warning.logWithTwo(appId,
                            "registerTriggerAsync failed with retriable error. Will try later. App ID, throwable",
                            error);
                    // A retriable error resets the delay and requeues the trigger without
                    // scheduling, leaving the retry to a later processing pass. Its callback is
                    // not finished here.
                    recorder.retryDelay = 1;
                    recorder.pendingTriggers().add((TriggerUri) callback.item);
                    return;
                }
                // On success the callback is finished, the registering flag and delay are reset,
                // and the next trigger is processed.
                Adapter callback = (Adapter) callbackObject;
                EventRecorder recorder = (EventRecorder) callback.owner;
                recorder.checkOnWorkerThread();
                callback.finish();
                recorder.registering = false;
                recorder.retryDelay = 1;
                Logger log = ((MeasurementRuntime) recorder.runtime).log;
                MeasurementRuntime.checkService(log);
                String uri = ((TriggerUri) callback.item).uri;
                log.debug.logWith(uri, "Successfully registered trigger URI");
                recorder.processTriggers();
                return;
            }
            case 22:
                ((NetworkMonitor) this.argument).connectivityManager.unregisterNetworkCallback((NetworkStateCallback) this.target);
                return;
            case 23:
                ((NetworkMonitor) this.argument).context.unregisterReceiver((NetworkReceiver) this.target);
                return;
            case 24:
                raiseLimit();
                return;
            case 25:
                ((ListenerRegistry) this.argument).add((Listener) this.target);
                return;
            case 26:
                ((ListenerRegistry) this.target).deliver((Event) this.argument);
                return;
            default:
                // Every kind without its own case ends up here. It expects a Runnable in target
                // and a BoundedDispatcher in argument.
                runDispatchLoop();
                return;
        }
    }

    /**
     * For kind 21, the callback from argument is added to the helper as an unnamed value. Every
     * other kind uses Object.toString.
     */
    @Override
    public final String toString() {
        switch (kind) {
            case 21: {
                ToStringHelper helper = MoreObjects.toStringHelper(this);
                Adapter callback = (Adapter) this.argument;
                ValueHolder holder = new ValueHolder();
                // The new holder is linked after the current tail and becomes the new tail, so the
                // callback prints last.
                helper.tail.next = holder;
                helper.tail = holder;
                holder.value = callback;
                return helper.toString();
            }
            default:
                return super.toString();
        }
    }
}
