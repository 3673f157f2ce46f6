/*
 * Owns the context, clock, logger and worker, plus the components that other parts reach through
 * it. The constructor builds config, utils, persisted state, recorder and session manager in that
 * order. It initializes only the recorder and the session manager, then posts a startup
 * DispatchTask to the worker. Identity, storage, the service client and the upload scheduler are
 * assigned outside the constructor, so they may be null until then. The static check methods guard
 * access to components, and verify() guards work that needs started to be true.
 */
package measurement;

import android.content.Context;

import app.tasks.DispatchTask;

import com.google.android.gms.common.util.Clock;
import com.google.android.gms.common.util.DefaultClock;

import java.util.concurrent.atomic.AtomicInteger;

/** The measurement part of the app: creating it builds the fixed components and posts startup. */
public final class MeasurementRuntime implements ComponentHost {
    public final Context context;
    public final Clock clock = DefaultClock.getInstance();
    /**
     * Read once at construction, so it marks when this runtime was created.
     */
    public final long launchTime = clock.currentTimeMillis();
    /**
     * Atomic because every RuntimeComponent.initialize() increments it.
     */
    public final AtomicInteger initializedComponents = new AtomicInteger();
    /**
     * Each RuntimeComponent constructor increments this, so it rises as components are built.
     */
    public int componentCount;
    public boolean started;
    public String appIdOverride;
    public final Config config;
    public final Logger log = new Logger();
    public final Worker worker = new Worker();
    public final MeasurementUtils utils;
    public final PersistedState state;
    public final EventRecorder recorder;
    public final SessionManager sessionManager;
    public DeviceInfo deviceInfo;
    public AppIdentity appIdentity;
    public StorageComponent storageComponent;
    public ServiceClient serviceClient;
    public UploadScheduler uploadScheduler;

    public MeasurementRuntime(Context context, StartupParams params) {
        this.context = context;
        // Config, utils and state are created before recorder.initialize() runs, so these fields
        // are already set if that initialization reads them.
        config = new Config(this);
        utils = new MeasurementUtils(this);
        state = new PersistedState(this);
        recorder = new EventRecorder(this);
        recorder.initialize();
        sessionManager = new SessionManager(this);
        sessionManager.initialize();
        // Posted rather than run here, so startup runs on the worker after the constructor has
        // returned.
        worker.post(new DispatchTask(this, params, 7));
    }

    /**
     * Throws when a component field is still null, for example storageComponent before it has been
     * assigned.
     */
    public static void checkService(Object component) {
        if (component == null) {
            throw new IllegalStateException("Component not created");
        }
    }

    /**
     * Also throws when the component exists but initialize() has not run on it.
     */
    public static void checkProvider(RuntimeComponent component) {
        checkService(component);
        component.checkInitialized();
    }

    public static void checkModule(RuntimeComponent component) {
        checkProvider(component);
    }

    public static void checkRegistered(RuntimeComponent component) {
        checkProvider(component);
    }

    @Override
    public void verify() {
        // Throws until something sets started to true.
        if (!started) {
            throw new IllegalStateException("Measurement runtime not started");
        }
    }

    @Override
    public Worker worker() {
        return worker;
    }

    public AppIdentity identity() {
        return appIdentity;
    }

    public StorageComponent storage() {
        return storageComponent;
    }

    public ServiceClient service() {
        return serviceClient;
    }

    public boolean isMeasurementEnabled() {
        Boolean setting = state.measurementEnabledSetting();
        // A missing stored setting counts as enabled; only an explicit false disables measurement.
        return setting == null || setting;
    }

    public boolean isCollectionEnabled() {
        Boolean setting = config.getBoolean("firebase_analytics_collection_enabled");
        // A missing config value counts as enabled, in the same way as the stored setting above.
        return setting == null || setting;
    }
}
