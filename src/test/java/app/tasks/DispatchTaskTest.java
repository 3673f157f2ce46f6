/*
 * Drives DispatchTask through each selector it is built with, builds the argument objects directly
 * and checks their effects on Android shadows, stores and callbacks. JUnit builds a new instance
 * per test, so every test gets a fresh IpcConnection over a one-thread executor and a request with
 * id 7.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;

import appset.AppSetException;
import appset.AppSetStore;

import com.google.android.gms.internal.ads.NetworkStateCallback;
import com.google.android.gms.tasks.TaskCompletionSource;

import dispatch.BoundedDispatcher;
import dispatch.Dispatcher;

import events.Event;

import futures.Listener;
import futures.ListenerRegistry;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.LogRecord;

import limits.AdjustableLimit;
import limits.LimitRequest;

import network.NetworkMonitor;
import network.NetworkReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebMessagePort;

import results.AppSetResult;

import support.Adapter;

import web.JavascriptSupport;
import web.MessagePort;
import web.PortHolder;
import web.ScriptWebView;

@RunWith(RobolectricTestRunner.class)
public class DispatchTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * With one thread, a task submitted after the connection's work runs only once that work is
     * done.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private final IpcConnection connection = new IpcConnection(new IpcClient(app, executor));
    private final IpcRequest request = new IpcRequest(7);

    /**
     * Connecting hands the binder to the connection: it reaches state 2, and the waiting request
     * goes out with its id as arg1. The request then moves into pendingRequests under that id, and
     * one timeout is left queued on the executor.
     */
    @Test
    public void connectedMessengerSendsWaitingRequestAndSchedulesItsTimeout() throws Exception {
        List<Integer> received = new ArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                received.add(message.arg1);
            }
        });
        connection.waiting.add(request);
        new DispatchTask(0, connection, service.getBinder()).run();
        // The empty task waits for the work queued on the executor before it; idling the main
        // looper then delivers the Message to the Handler.
        executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, connection.state);
        assertEquals(List.of(7), received);
        assertEquals(request, connection.pendingRequests.get(7));
        // The queue now holds only the scheduled timeout, because the empty task has already run.
        assertEquals(1, executor.getQueue().size());
    }

    /**
     * With a null binder the waiting request fails with "Null service connection". A plain Binder
     * is refused by the Adapter descriptor check, and that message becomes the next request's
     * failure.
     */
    @Test
    public void nullOrForeignBinderFailsTheRequests() {
        connection.waiting.add(request);
        new DispatchTask(0, connection, null).run();
        assertEquals("Null service connection", request.source.getTask().getException().getMessage());
        IpcRequest second = new IpcRequest(8);
        connection.waiting.add(second);
        new DispatchTask(0, connection, new Binder()).run();
        assertEquals("Invalid interface descriptor: null", second.source.getTask().getException().getMessage());
    }

    /**
     * A timeout for a request that is not pending (id 9) changes nothing. A timeout for the
     * pending id 7 fails that request and removes it, and with no requests left the connection is
     * unbound.
     */
    @Test
    public void timeoutFailsPendingRequestAndUnbindsWhenIdle() {
        // This matches the state the first test reaches after connecting.
        connection.state = 2;
        connection.pendingRequests.put(7, request);
        new DispatchTask(1, connection, new IpcRequest(9)).run();
        assertEquals(1, connection.pendingRequests.size());
        new DispatchTask(1, connection, request).run();
        assertEquals("Timed out waiting for response", request.source.getTask().getException().getMessage());
        assertEquals(0, connection.pendingRequests.size());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    /**
     * Runs the app set lookup for a context and returns the id the task completes with; getResult
     * throws if the task failed.
     */
    private String appSetId(Context context) {
        TaskCompletionSource<AppSetResult> source = new TaskCompletionSource<>();
        new DispatchTask(2, new AppSetStore(context), source).run();
        return source.getTask().getResult().id;
    }

    /**
     * The first lookup stores an id with a creation time. A last-used time of 1 ms past the epoch
     * counts as long expired, so the next lookup makes a new id. A last-used time one second old
     * keeps the id and is moved forward to the lookup time.
     */
    @Test
    public void appSetIdIsKeptRefreshedAndRenewedAfter390Days() {
        String first = appSetId(app);
        SharedPreferences stored = AppSetStore.preferences(app);
        long created = stored.getLong("app_set_id_creation_time", 0);
        assertTrue(created > 0);
        // apply updates the in-memory map at once, so the next lookup already sees the old
        // last-used time.
        stored.edit().putLong("app_set_id_last_used_time", 1L).apply();
        assertEquals(first, stored.getString("app_set_id", null));
        assertNotEquals(first, appSetId(app));
        String second = stored.getString("app_set_id", null);
        stored.edit().putLong("app_set_id_last_used_time", System.currentTimeMillis() - 1000).apply();
        assertEquals(second, appSetId(app));
        assertTrue(stored.getLong("app_set_id_last_used_time", 0) > System.currentTimeMillis() - 1000);
    }

    /**
     * A commit that returns false must fail the task with AppSetException instead of completing it
     * with an id that was never saved.
     */
    @Test
    public void failedCommitFailsTheTask() {
        // One proxy acts as both SharedPreferences and its Editor. edit and every put return the
        // proxy itself, so chained calls stay on it; each getter returns its default argument, and
        // commit returns false.
        Object failing = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SharedPreferences.class, SharedPreferences.Editor.class},
                (proxy, method, args) -> method.getName().equals("commit") ? Boolean.FALSE
                        : method.getName().startsWith("get") ? args[1] : proxy);
        Context context = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return (SharedPreferences) failing;
            }
        };
        TaskCompletionSource<AppSetResult> source = new TaskCompletionSource<>();
        new DispatchTask(2, new AppSetStore(context), source).run();
        assertTrue(source.getTask().getException() instanceof AppSetException);
    }

    /**
     * Selector 3 registers a callback on the port that passes each message's data to the callback
     * the holder references; "hello" posted on the paired port arrives before the next line runs.
     */
    @Test
    public void messagePortRelaysToTheHeldCallback() {
        RoboWebMessagePort[] ports = RoboWebMessagePort.createPair();
        List<String> received = new ArrayList<>();
        AtomicReference<ValueCallback<String>> reference = new AtomicReference<>(received::add);
        new DispatchTask(3, new PortHolder(reference), new MessagePort(ports[0])).run();
        ports[1].postMessage(new WebMessage("hello"));
        assertEquals(List.of("hello"), received);

        // A holder with a null reference makes the task throw NullPointerException before the port
        // gets any callback, so the port is left unregistered.
        RoboWebMessagePort[] other = RoboWebMessagePort.createPair();
        DispatchTask task = new DispatchTask(3, new PortHolder(null), new MessagePort(other[0]));
        assertThrows(NullPointerException.class, task::run);
        assertNull(other[0].getWebMessageCallback());
    }

    /**
     * While support is unknown, the task evaluates the script and records that evaluation works.
     * Once support is false, it loads the script as a javascript: URL instead.
     */
    @Test
    public void scriptIsEvaluatedOrLoadedAsUrl() {
        ScriptWebView webView = new ScriptWebView(app);
        // The flag is static, so it is reset here to start from the unprobed case whatever ran
        // before.
        JavascriptSupport.supported = null;
        new DispatchTask(4, webView, "go()").run();
        assertEquals("go()", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(Boolean.TRUE, JavascriptSupport.supported);
        JavascriptSupport.supported = Boolean.FALSE;
        new DispatchTask(4, webView, "stop()").run();
        assertEquals("javascript:stop()", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Selectors 22 and 23 unregister a network callback and a broadcast receiver through the
     * monitor's ConnectivityManager and context.
     */
    @Test
    public void networkCallbackAndReceiverAreUnregistered() {
        NetworkMonitor monitor = new NetworkMonitor(app);
        NetworkStateCallback callback = new NetworkStateCallback();
        monitor.connectivityManager.registerDefaultNetworkCallback(callback);
        NetworkReceiver receiver = new NetworkReceiver();
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        new DispatchTask(22, callback, monitor).run();
        new DispatchTask(23, receiver, monitor).run();
        assertFalse(shadowOf(monitor.connectivityManager).getNetworkCallbacks().contains(callback));
        assertTrue(shadowOf(app).getReceiversForIntent(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    /**
     * A request carries the value its caller saw. The first request at 100 matches the current
     * 100, doubles it to 200 and logs once; the second, still at 100, no longer matches and
     * changes nothing. At Long.MAX_VALUE the value stays put rather than wrapping negative.
     */
    @Test
    public void limitDoublesOnlyFromTheValueItWasTakenAt() {
        List<LogRecord> records = new ArrayList<>();
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The logger is static, so the handler is detached right after the two requests and
        // collects no other test's records.
        AdjustableLimit.logger.addHandler(handler);
        AdjustableLimit limit = new AdjustableLimit("uploads", 100);
        new DispatchTask(24, new LimitRequest(limit, 100), null).run();
        new DispatchTask(24, new LimitRequest(limit, 100), null).run();
        AdjustableLimit.logger.removeHandler(handler);
        assertEquals(200, limit.value.get());
        assertEquals(1, records.size());
        assertEquals("Increased {0} to {1}", records.get(0).getMessage());
        assertEquals(List.of("uploads", 200L), List.of(records.get(0).getParameters()));
        AdjustableLimit max = new AdjustableLimit("max", Long.MAX_VALUE);
        new DispatchTask(24, new LimitRequest(max, Long.MAX_VALUE), null).run();
        assertEquals(Long.MAX_VALUE, max.value.get());
    }

    /**
     * Selector 25 adds the listener to the registry, and selector 26 delivers an event through the
     * registry to that listener.
     */
    @Test
    public void addedListenerReceivesDeliveredEvent() {
        ListenerRegistry registry = new ListenerRegistry();
        List<Event> received = new ArrayList<>();
        Listener listener = received::add;
        new DispatchTask(25, listener, registry).run();
        Event event = new Event();
        new DispatchTask(26, registry, event).run();
        assertEquals(List.of(event), received);
    }

    /**
     * Twenty tasks go through a BoundedDispatcher whose inner dispatcher only records runnables,
     * and the 20 submissions cause one dispatch. Running it runs 16 tasks in order, including the
     * failing task 1, and hands the other four back as a second dispatch. Running that one
     * finishes them: 20 tasks run with only 2 dispatches.
     */
    @Test
    public void dispatchLoopRunsInOrderHandlesFailuresAndYieldsAfter16() {
        List<Runnable> dispatched = new ArrayList<>();
        BoundedDispatcher bounded = new BoundedDispatcher(new Dispatcher() {
            @Override
            public boolean isDispatchNeeded(BoundedDispatcher dispatcher) {
                return true;
            }

            @Override
            public void dispatch(BoundedDispatcher dispatcher, Runnable task) {
                dispatched.add(task);
            }
        });
        List<Integer> ran = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            int n = i;
            bounded.dispatch(() -> {
                ran.add(n);
                if (n == 1) {
                    throw new IllegalStateException("task failed");
                }
            });
        }
        List<Throwable> uncaught = new ArrayList<>();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // A task's failure goes to the current thread's uncaught-exception handler instead of
        // stopping the loop, so a recording handler is installed here and the old one is restored
        // in finally.
        thread.setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            dispatched.get(0).run();
            assertEquals(16, ran.size());
            assertEquals(2, dispatched.size());
            dispatched.get(1).run();
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
        assertEquals("task failed", uncaught.get(0).getMessage());
        assertEquals(20, ran.size());
        assertEquals(List.of(0, 1, 2, 3), ran.subList(0, 4));
        assertEquals(2, dispatched.size());
    }

    /**
     * A task built with selector 21 and an Adapter shows that adapter inside "DispatchTask{...}"
     * in its toString.
     */
    @Test
    public void triggerCallbackTaskNamesItsCallback() {
        Adapter callback = new Adapter(null, null);
        assertEquals("DispatchTask{" + callback + "}", new DispatchTask(21, null, callback).toString());
    }
}
