/*
 * Drops expired data when JobScheduler runs it.
 */
package com.leetechsolutions.mindya;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class RetentionJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        throw new UnsupportedOperationException("issue 9");
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
