/*
 * The possible outcomes of checking whether the client may upload: eligible, blocked because
 * measurement is disabled, or blocked because no job scheduler is available.
 */
package com.google.android.gms.internal.measurement;

/** Whether this client may upload by itself. */
public enum UploadEligibility {
    CLIENT_UPLOAD_ELIGIBLE,
    MEASUREMENT_DISABLED,
    NO_JOB_SCHEDULER
}
