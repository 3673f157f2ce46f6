package measurement;

public final class UploadPrefs extends UploadComponent {
    public final LongPreference createdTime;

    public UploadPrefs(UploadController controller) {
        super(controller);
        createdTime = new LongPreference(() -> controller.host.context.getSharedPreferences("measurement_upload_prefs", 0), "created_time");
    }
}
