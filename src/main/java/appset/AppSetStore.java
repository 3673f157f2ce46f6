/*
 * Gives access to the private "app_set_id_storage" preferences and records when the app set id was
 * last used, as a wall-clock time in milliseconds.
 */
package appset;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.util.DefaultClock;

/** Where the app set id and its times are kept ("app_set_id_storage"). */
public final class AppSetStore {
    public final Context context;

    public AppSetStore(Context context) {
        this.context = context;
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE);
    }

    public static void updateLastUsedTime(Context context) throws AppSetException {
        long now = DefaultClock.getInstance().currentTimeMillis();
        // commit writes synchronously and reports success, unlike apply. That lets a failed write
        // be logged with the package name and turned into an AppSetException.
        if (!preferences(context).edit().putLong("app_set_id_last_used_time", now).commit()) {
            Log.e("AppSet", "Failed to store app set ID last used time for App " + context.getPackageName());
            throw new AppSetException("Failed to store the app set ID last used time.");
        }
    }
}
