/*
 * Scheduled job that only logs: onStartJob returns false to report no work still running, and
 * onStopJob returns false so a stopped job is not retried.
 */
package com.selvevo.VideoOffice;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class FcmJobService extends JobService {

    private static final String TAG = "FcmJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing long running task in scheduled job");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
