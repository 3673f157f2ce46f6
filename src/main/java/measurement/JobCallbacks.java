/*
 * A single callback that reports a platform job, identified by its parameters, as finished.
 */
package measurement;

import android.app.job.JobParameters;

public interface JobCallbacks {
    void finishJob(JobParameters params);
}
