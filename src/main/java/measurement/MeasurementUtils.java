/*
 * Small checks the runtime relies on: debug app matching, platform level and permission checks,
 * whether the manifest receiver is enabled, detecting a changed app id, and returning a long
 * result to a BundleReceiver.
 */
package measurement;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.internal.measurement.BundleReceiver;

public final class MeasurementUtils extends RuntimeComponent {
    public MeasurementUtils(MeasurementRuntime runtime) {
        super(runtime);
    }

    public boolean isFasterDebugApp(String appId, String debugApp) {
        // A null or empty appId never matches, even when debugApp is empty too.
        return !TextUtils.isEmpty(appId) && appId.equals(debugApp);
    }

    /** Trigger URIs are registered through the platform's MeasurementManager. */
    public boolean canFetchTriggers() {
        // TIRAMISU is API level 33, so earlier devices never fetch triggers.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public boolean hasPermission(String permission) {
        // Checks whether the calling process, or this app itself, holds the permission.
        return runtime().context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isReceiverEnabled(Context context) {
        try {
            // Flag 0 asks for no extra info. A receiver missing from the manifest throws
            // NameNotFoundException, which is read as disabled.
            return context.getPackageManager().getReceiverInfo(
                    new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementReceiver"), 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A change needs a stored id to differ from: the GMP app id when there is one, else the AdMob
     * id; moving from a GMP app id to an AdMob id alone is a change too.
     */
    public boolean hasAppIdChanged(String gmpAppId, String storedGmpAppId, String admobAppId, String storedAdmobAppId) {
        // Example: gmpAppId "a" with a stored "b" is a change, but with nothing stored it is not,
        // because there is nothing to differ from.
        if (!TextUtils.isEmpty(gmpAppId)) {
            return !TextUtils.isEmpty(storedGmpAppId) && !gmpAppId.equals(storedGmpAppId);
        }
        // With neither a GMP id nor an admobAppId there is nothing to compare.
        if (TextUtils.isEmpty(admobAppId)) {
            return false;
        }
        // Any stored GMP id means a change. Otherwise only a differing stored admob id counts:
        // admobAppId "x" with a stored "y" gives true, and with nothing stored it gives false.
        return !TextUtils.isEmpty(storedGmpAppId)
                || !TextUtils.isEmpty(storedAdmobAppId) && !admobAppId.equals(storedAdmobAppId);
    }

    /** Answers the receiver with the value under "r"; a failure is only logged. */
    public void returnLong(BundleReceiver receiver, Long value) {
        Bundle result = new Bundle();
        // putLong unboxes value, so a null value throws here before the receiver is called.
        result.putLong("r", value);
        try {
            receiver.onResult(result);
        } catch (RemoteException e) {
            runtime().log.warning.logWith(e, "Error returning long value to wrapper");
        }
    }
}
