/*
 * Coordinates the upload side on the runtime's worker thread. Construction posts a DispatchTask
 * that initializes the controller later. Work can wait in pendingTasks until start() runs on the
 * worker, sets started and runs that work once. The log, worker and clock come from the host
 * runtime, and app metadata and conditional properties go through the database's writable handle.
 */
package measurement;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.tasks.DispatchTask;

import com.google.android.gms.common.util.Clock;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The upload side: creating it posts its initialization (DispatchTask kind 20) to the worker. */
public final class UploadController {
    public final MeasurementRuntime host;
    public final AtomicBoolean initialized = new AtomicBoolean();
    public int componentCount;
    public int initializedCount;
    public NetworkChecker networkChecker;
    public Database database;
    public UploadPrefs uploadPrefs;
    public MetadataStore metadataStore;
    public Evaluator evaluator;
    public Packer packer;
    public Fetcher fetcher;
    /**
     * Null once drained; processPendingTasks hands the list out at most once.
     */
    public List<Runnable> pendingTasks;
    private boolean started;

    public UploadController(MeasurementRuntime host) {
        this.host = host;
        // Posted rather than run here, so initialization happens on the worker after the
        // constructor returns.
        host.worker.post(new DispatchTask(20, null, this));
    }

    /** Where the runtime is handed on: the install referrer state. */
    public InstallState registry() {
        // Reads the recorder's referrer field, so every caller gets that same InstallState.
        return host.recorder.referrer;
    }

    public Logger log() {
        return host.log;
    }

    public Worker worker() {
        return host.worker;
    }

    public Clock clock() {
        return host.clock;
    }

    public static void checkComponent(Database database) {
        if (database == null) {
            throw new IllegalStateException("Upload Component not created");
        }
    }

    public void start() {
        worker().checkOnWorkerThread();
        started = true;
        // started is set before the tasks are drained, so a pending task that calls checkStarted
        // passes.
        processPendingTasks();
    }

    public void checkStarted() {
        if (!started) {
            throw new IllegalStateException("UploadController is not initialized");
        }
    }

    public void processPendingTasks() {
        worker().checkOnWorkerThread();
        List<Runnable> tasks = pendingTasks;
        // Cleared before running, so a second call finds nothing and no task runs twice.
        pendingTasks = null;
        if (tasks != null) {
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public AppMetadata metadataFor(String appId) {
        // Try-with-resources closes the cursor on every path, including when a query or read
        // throws.
        try (Cursor cursor = database.writable().query("apps", new String[] {"gmp_app_id", "app_instance_id"},
                "app_id = ?", new String[] {appId}, null, null, null)) {
            // Only the first matching row is used, and no match gives null. Columns 0 and 1 follow
            // the projection order: gmp_app_id, then app_instance_id.
            return cursor.moveToFirst() ? new AppMetadata(appId, cursor.getString(0), cursor.getString(1)) : null;
        }
    }

    public void saveProperty(ConditionalProperty property, AppMetadata metadata) {
        ContentValues values = new ContentValues();
        values.put("app_id", metadata.appId);
        values.put("name", property.property.name());
        // Stored as text through String.valueOf, so a null value becomes the string "null".
        values.put("value", String.valueOf(property.property.value()));
        // CONFLICT_REPLACE makes a constraint clash delete the old row and insert this one,
        // instead of failing.
        database.writable().insertWithOnConflict("conditional_properties", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeProperty(ConditionalProperty property, AppMetadata metadata) {
        // Matches on app id and name only, whatever value is stored.
        database.writable().delete("conditional_properties", "app_id = ? AND name = ?",
                new String[] {metadata.appId, property.property.name()});
    }
}
