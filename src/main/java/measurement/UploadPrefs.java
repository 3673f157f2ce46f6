/*
 * Gives an UploadController one long preference, "created_time", kept in the private
 * "measurement_upload_prefs" file of the controller's host context.
 */
package measurement;

import android.content.Context;

public final class UploadPrefs extends UploadComponent {
    public final LongPreference createdTime;

    public UploadPrefs(UploadController controller) {
        super(controller);
        createdTime = new LongPreference(() -> controller.host.context.getSharedPreferences("measurement_upload_prefs", Context.MODE_PRIVATE), "created_time");
    }
}
