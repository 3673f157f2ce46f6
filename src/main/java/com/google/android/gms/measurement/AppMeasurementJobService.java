/*
 * A JobService whose onStartJob posts DispatchTask kind 18 to the main thread, passing a
 * JobHandler around this service and the job's parameters. finishJob is how that work ends the
 * job.
 */
package com.google.android.gms.measurement;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import app.tasks.DispatchTask;

import common.JobHandler;

import measurement.JobCallbacks;

/** The job service that UploadScheduler schedules; each job runs DispatchTask kind 18. */
public final class AppMeasurementJobService extends JobService implements JobCallbacks {
    @Override
    public boolean onStartJob(JobParameters params) {
        // Posting defers the work until after onStartJob has returned.
        new Handler(Looper.getMainLooper()).post(new DispatchTask(18, new JobHandler(this), params));
        // Returning true keeps the job open after onStartJob returns, until finishJob calls
        // jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule a job that it stops.
        return false;
    }

    @Override
    public void finishJob(JobParameters params) {
        // Passing false means the finished job is not rescheduled.
        jobFinished(params, false);
    }
}
