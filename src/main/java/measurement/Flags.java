/*
 * Declares the runtime's tunable settings as shared static flags, each holding its default value.
 * Because Flag.value is public and mutable, changing one of these is seen everywhere in the
 * process.
 */
package measurement;

public final class Flags {
    /**
     * Durations are in milliseconds unless the name says seconds; for example, 60000 is one minute
     * and 10000 is ten seconds.
     */
    public static final Flag<Long> triggerUriRetention = new Flag<>("trigger_uri_retention_millis", 60000L);
    public static final Flag<Long> uploadDelay = new Flag<>("upload_delay_millis", 10000L);
    public static final Flag<Long> serviceRetryDelay = new Flag<>("service_retry_delay_millis", 5000L);
    public static final Flag<Integer> triggerBootDelay = new Flag<>("trigger_boot_delay_seconds", 30);
    public static final Flag<Integer> triggerRetryLimit = new Flag<>("trigger_retry_limit", 10);
    public static final Flag<Boolean> clientUpload = new Flag<>("client_upload", true);
    public static final Flag<Boolean> triggerFetch = new Flag<>("trigger_fetch", true);
    public static final Flag<Boolean> ignoreAdmobAppId = new Flag<>("ignore_admob_app_id", false);
    public static final Flag<Boolean> serviceRetry = new Flag<>("service_retry", true);
    public static final Flag<Boolean> classifyTriggerErrors = new Flag<>("classify_trigger_errors", true);

    /**
     * There are no instances; only the static fields are used.
     */
    private Flags() {
    }
}
