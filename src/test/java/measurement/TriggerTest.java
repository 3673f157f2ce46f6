/*
 * Checks the trigger URI path of EventRecorder: DispatchTask code 10 queues triggers by source
 * timestamp, and code 21 delivers a registration result as a completed or failed future wrapped in
 * an Adapter. Success stores the timestamp, failures re-queue, drop or back off, and triggers
 * fetched from LocalMeasurementService reach the queue. Recorder state is read on the worker
 * through Harness.onWorker.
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
import static org.junit.Assert.assertTrue;

import app.tasks.DispatchTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.Adapter;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    private final TriggerUri trigger = new TriggerUri("https://example.com/t", 1, 1001L);

    /**
     * Delivers an already failed registration on the worker, so each call runs one failure branch
     * for this trigger and cause.
     */
    private static void fail(MeasurementRuntime runtime, TriggerUri trigger, Throwable cause) throws Exception {
        onWorker(runtime, new DispatchTask(21, CompletableFuture.failedFuture(cause), new Adapter(runtime.recorder, trigger)));
    }

    @Test
    public void onlyTriggersNewerThanTheirSourceAreQueued() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        EventRecorder recorder = runtime.recorder;
        runtime.state.triggerTimestamps().put(1, 1000L);
        recorder.registering = true;
        TriggerUri old = new TriggerUri("https://example.com/old", 1, 1000L);
        TriggerUri other = new TriggerUri("https://example.com/other", 2, 5L);
        // old (1000, not newer than the stored 1000) is skipped, while trigger (1001) and other,
        // whose source 2 has no stored timestamp, are queued in input order.
        onWorker(runtime, new DispatchTask(10, recorder, List.of(old, trigger, other)));
        assertEquals(List.of(trigger, other), new ArrayList<>(recorder.pendingTriggers()));
        recorder.registering = false;
        List<Object> seen = new ArrayList<>();
        onWorker(runtime, () -> {
            // With registering false, even an empty list starts registration: the queue head is
            // taken off and registering turns true, leaving only other.
            new DispatchTask(10, recorder, List.of()).run();
            seen.add(recorder.registering);
            seen.addAll(recorder.pendingTriggers());
        });
        assertEquals(List.of(true, other), seen);
    }

    @Test
    public void successStoresTheTimestampAndMovesOn() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        EventRecorder recorder = runtime.recorder;
        recorder.registering = true;
        recorder.retryDelay = 4;
        recorder.pendingTriggers().add(new TriggerUri("https://example.com/next", 2, 5L));
        List<Object> seen = new ArrayList<>();
        onWorker(runtime, () -> {
            // Success resets retryDelay to 1, takes the next queued trigger so the queue empties,
            // and stores 1001 for source 1.
            new DispatchTask(21, CompletableFuture.completedFuture(null), new Adapter(recorder, trigger)).run();
            seen.add(recorder.retryDelay);
            seen.add(recorder.pendingTriggers().isEmpty());
        });
        assertEquals(List.of(1, true), seen);
        assertEquals(Long.valueOf(1001L), runtime.state.triggerTimestamps().get(1));
        assertTrue(logged("Successfully registered trigger URI https://example.com/t"));
    }

    @Test
    public void failuresAreRetriedDroppedOrBackedOff() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        EventRecorder recorder = runtime.recorder;
        // A background execution error re-queues the trigger and marks the recorder restricted
        // without scheduling a retry task.
        fail(runtime, trigger, new IllegalStateException("Background execution not allowed"));
        assertTrue(recorder.backgroundRestricted);
        assertEquals(List.of(trigger), new ArrayList<>(recorder.pendingTriggers()));
        assertNull(recorder.retryTask);
        recorder.pendingTriggers().clear();

        // A SecurityException without the device config message drops the URI, yet 1001 is still
        // stored for source 1, so an equal trigger would not be queued again.
        fail(runtime, trigger, new SecurityException("Caller not allowed"));
        assertTrue(logged("registerTriggerAsync failed. Dropping URI."));
        assertEquals(Long.valueOf(1001L), runtime.state.triggerTimestamps().get(1));
        // Mentioning READ_DEVICE_CONFIG makes the SecurityException retriable, so a retry task is
        // scheduled.
        fail(runtime, trigger, new SecurityException("needs READ_DEVICE_CONFIG"));
        assertNotNull(recorder.retryTask);

        List<Integer> delays = new ArrayList<>();
        // Each retriable failure doubles retryDelay, giving 4, 8 and 16, and the failure after 16
        // returns it to 1.
        for (int i = 0; i < 4; i++) {
            fail(runtime, trigger, new IllegalArgumentException("bad"));
            delays.add(recorder.retryDelay);
        }
        assertEquals(List.of(4, 8, 16, 1), delays);
        // A later retriable failure clears the background restriction set by the first one, and
        // the trigger stays queued.
        assertFalse(recorder.backgroundRestricted);
        assertTrue(recorder.pendingTriggers().contains(trigger));
    }

    @Test
    public void triggerGivenToTheServiceIsFetchedAndRegistered() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        Harness.service.triggers.put(app().getPackageName(), new ArrayList<>(List.of(trigger)));
        // Repeated settles let tasks posted by earlier tasks run in turn.
        onWorker(runtime, () -> runtime.recorder.triggerTask.schedule(0L));
        for (int i = 0; i < 3; i++) {
            Harness.settle(runtime);
        }
        assertTrue(Harness.service.received.contains("triggerUris: " + app().getPackageName()));
        // Registering the fetched trigger fails because no service is found, which counts as
        // retriable, so the trigger stays queued.
        assertTrue(logged("registerTriggerAsync failed with retriable error. Will try later. App ID, throwable "
                + app().getPackageName() + ", java.lang.IllegalStateException: Unable to find the service"));
        assertEquals(List.of(trigger), new ArrayList<>(runtime.recorder.pendingTriggers()));
    }
}
