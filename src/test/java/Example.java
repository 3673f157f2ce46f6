/*
 * Runs a few dispatch tasks by hand, then starts a MeasurementRuntime against a locally bound
 * LocalMeasurementService and drives one trigger broadcast through it, printing each result. Every
 * step runs on the test thread except the runtime's own work, which Harness.settle waits out.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.tasks.DispatchTask;

import appset.AppSetStore;

import com.google.android.gms.tasks.TaskCompletionSource;

import limits.AdjustableLimit;
import limits.LimitRequest;

import measurement.Harness;
import measurement.LocalMeasurementService;
import measurement.MeasurementRuntime;
import measurement.StartupParams;
import measurement.TriggerUri;
import measurement.UploadController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import results.AppSetResult;

import web.ScriptWebView;

/** Plays the host's part only, starts the real classes and prints what the jobs return. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Two rounds show that the second lookup returns the same id the first one stored.
        for (int i = 0; i < 2; i++) {
            TaskCompletionSource<AppSetResult> source = new TaskCompletionSource<>();
            new DispatchTask(2, new AppSetStore(app), source).run();
            System.out.println("app set id: " + source.getTask().getResult().id);
        }
        ScriptWebView webView = new ScriptWebView(app);
        new DispatchTask(4, webView, "document.title").run();
        System.out.println("script run: " + shadowOf(webView).getLastEvaluatedJavascript());
        // Asking at 100 while the limit is 100 doubles it, so this prints 200.
        AdjustableLimit limit = new AdjustableLimit("uploads", 100);
        new DispatchTask(24, new LimitRequest(limit, 100), null).run();
        System.out.println("raised limit: " + limit.value.get());

        // The host binds the platform's measurement service; here it is the stand-in.
        LocalMeasurementService service = new LocalMeasurementService();
        // Seeds the service with one trigger URI for this app's package, timestamped now.
        service.triggers.put(app.getPackageName(), new java.util.ArrayList<>(java.util.List.of(
                new TriggerUri("https://example.com/trigger", 1, System.currentTimeMillis()))));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.google.android.gms", "MeasurementService"), service);
        MeasurementRuntime runtime = new MeasurementRuntime(app, new StartupParams(null, "1:123:android:abc"));
        new UploadController(runtime);
        Harness.settle(runtime);
        // The platform announces trigger URIs; the app receiver fetches them and registers each.
        app.sendBroadcast(new Intent("com.google.android.gms.measurement.TRIGGERS_AVAILABLE"));
        // Two more settles give the broadcast's handoffs between the worker and the main looper
        // time to reach the service before its calls are printed.
        Harness.settle(runtime);
        Harness.settle(runtime);
        System.out.println("service received: " + service.received);
    }
}
