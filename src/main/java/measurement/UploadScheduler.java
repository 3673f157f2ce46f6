/*
 * Decides whether this client can upload and schedules upload jobs with the platform JobScheduler.
 * initialize must run before schedule, because schedule uses the scheduler that initialize stores;
 * uploadEligibility reports when no scheduler was found.
 */
package measurement;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.google.android.gms.internal.measurement.UploadEligibility;

/** Schedules uploads as jobs of AppMeasurementJobService. */
public final class UploadScheduler extends RuntimeComponent {
    private JobScheduler jobScheduler;

    public UploadScheduler(MeasurementRuntime runtime) {
        super(runtime);
    }

    /** Gets the JobScheduler; startup registers the component in its own step. */
    @Override
    public void initialize() {
        jobScheduler = runtime().context.getSystemService(JobScheduler.class);
    }

    /**
     * The disabled check comes first, so a missing scheduler is reported only while measurement is
     * on.
     */
    public UploadEligibility uploadEligibility() {
        if (!runtime().isMeasurementEnabled()) {
            return UploadEligibility.MEASUREMENT_DISABLED;
        }
        return jobScheduler == null ? UploadEligibility.NO_JOB_SCHEDULER : UploadEligibility.CLIENT_UPLOAD_ELIGIBLE;
    }

    public void schedule(long delayMillis) {
        Context context = runtime().context;
        ComponentName service = new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementJobService");
        // Hashing "measurement-client" plus the package name gives each app one fixed job id, so a
        // new schedule replaces the app's pending job instead of adding a second one.
        int jobId = ("measurement-client" + context.getPackageName()).hashCode();
        jobScheduler.schedule(new JobInfo.Builder(jobId, service)
                .setMinimumLatency(delayMillis).build());
    }
}
