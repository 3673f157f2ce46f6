/*
 * Owns the upload side's SQLite file through a SQLiteOpenHelper at schema version 1. The
 * trigger_uris, apps and conditional_properties tables are created when the file is first created.
 * Initialization opens the database writable so that creation happens up front. removeExpired
 * deletes property rows whose app has no row in apps.
 */
package measurement;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The upload side's SQLite database. */
public final class Database extends UploadComponent {
    private static final String NAME = "google_app_measurement.db";
    private final SQLiteOpenHelper helper;

    public Database(UploadController controller) {
        super(controller);
        helper = new SQLiteOpenHelper(controller.host.context, NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when the file is first created. While the version stays 1,
                // tables added here never reach files that already exist.
                db.execSQL("CREATE TABLE trigger_uris (app_id TEXT NOT NULL, trigger_uri TEXT NOT NULL,"
                        + " source INTEGER NOT NULL, timestamp_millis INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE apps (app_id TEXT PRIMARY KEY, gmp_app_id TEXT, app_instance_id TEXT)");
                db.execSQL("CREATE TABLE conditional_properties (app_id TEXT NOT NULL, name TEXT NOT NULL,"
                        + " value TEXT, PRIMARY KEY (app_id, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    protected void onInitialize() {
        // Opening here creates the file and runs onCreate if needed. A failure to open throws from
        // getWritableDatabase.
        writable();
    }

    public boolean exists() {
        // Checks for the file without opening it, so this check never creates the file.
        return controller.host.context.getDatabasePath(NAME).exists();
    }

    public SQLiteDatabase writable() {
        return helper.getWritableDatabase();
    }

    /** Drops the properties of apps that no longer have metadata. */
    public void removeExpired() {
        // For example, properties for app "a" are kept while apps has an "a" row and are deleted
        // once that row is gone.
        writable().delete("conditional_properties", "app_id NOT IN (SELECT app_id FROM apps)", null);
    }
}
