/*
 * Tests UploadController startup and its use through DispatchTask: startup creates the database
 * and prunes trigger_uris by the retention flag, a runnable only runs against a controller that
 * has finished starting, and conditional properties are written or removed only for app ids
 * present in the apps table. Each controller is built before an onWorker call that lets its
 * startup finish.
 */
package measurement;

import static measurement.Harness.logged;
import static measurement.Harness.onWorker;
import static measurement.Harness.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.tasks.DispatchTask;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Adds a trigger_uris row for app.tasks; its timestamp_millis decides whether startup pruning
     * deletes it.
     */
    private static void insertTrigger(SQLiteDatabase db, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("app_id", "app.tasks");
        values.put("trigger_uri", "https://example.com/t");
        values.put("source", 1);
        values.put("timestamp_millis", timestamp);
        db.insert("trigger_uris", null, values);
    }

    @Test
    public void initializationCreatesTheDatabaseAndDropsStaleTriggerUris() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        UploadController first = new UploadController(runtime);
        onWorker(runtime, () -> { });
        assertTrue(logged("UploadController is now fully initialized"));
        assertFalse(logged("Not all upload components initialized"));
        assertTrue(first.database.exists());
        SQLiteDatabase db = first.database.writable();
        long now = System.currentTimeMillis();
        insertTrigger(db, now - 120000);
        insertTrigger(db, now + 120000);
        insertTrigger(db, now);
        first.uploadPrefs.createdTime.set(5L);
        // A retention of 0 leaves all three rows, so zero turns pruning off; the finally block
        // restores 60000 ms for the later controller and for other tests.
        Flags.triggerUriRetention.value = 0L;
        try {
            new UploadController(runtime);
            onWorker(runtime, () -> { });
        } finally {
            Flags.triggerUriRetention.value = 60000L;
        }
        assertEquals(3, DatabaseUtils.queryNumEntries(db, "trigger_uris"));
        new UploadController(runtime);
        onWorker(runtime, () -> { });
        // With 60000 ms retention two of the three rows are deleted, among them the one 120000 ms
        // old, and the count is logged.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "trigger_uris"));
        assertTrue(logged("Deleted stale trigger uris. rowsDeleted 2"));
        // Controllers started later keep the createdTime set before them.
        assertEquals(5L, first.uploadPrefs.createdTime.get());
    }

    @Test
    public void queuedRunnableRunsOnlyAfterStart() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        List<String> ran = new ArrayList<>();
        onWorker(runtime, () -> {
            // Built and used inside one worker task, this controller has not finished starting, so
            // running a task against it throws and early is never added.
            UploadController early = new UploadController(runtime);
            assertThrows(IllegalStateException.class, new DispatchTask(early, () -> ran.add("early"))::run);
        });
        UploadController controller = new UploadController(runtime);
        onWorker(runtime, new DispatchTask(controller, () -> ran.add("queued")));
        assertEquals(List.of("queued"), ran);
    }

    @Test
    public void conditionalPropertyIsSavedOrRemovedForKnownApps() throws Exception {
        MeasurementRuntime runtime = start("1:1:android:a", null);
        UploadController controller = new UploadController(runtime);
        onWorker(runtime, () -> { });
        SQLiteDatabase db = controller.database.writable();
        ContentValues app = new ContentValues();
        app.put("app_id", "app.tasks");
        db.insert("apps", null, app);
        UploadBridge bridge = new UploadBridge(controller);
        // Code 8 hands the property to the bridge: app.tasks has an apps row and is stored, while
        // other.app has none and is ignored, leaving one row.
        new DispatchTask(8, new ConditionalProperty("app.tasks", new Property("color", "blue")), bridge).run();
        new DispatchTask(8, new ConditionalProperty("other.app", new Property("color", "red")), bridge).run();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "conditional_properties"));
        // A null value for the same name removes the stored property instead of saving it.
        new DispatchTask(8, new ConditionalProperty("app.tasks", new Property("color", null)), bridge).run();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "conditional_properties"));
        // A null app id throws instead of being ignored like an unknown one.
        DispatchTask nullAppId = new DispatchTask(8, new ConditionalProperty(null, new Property("color", "blue")), bridge);
        assertThrows(NullPointerException.class, nullAppId::run);
    }
}
