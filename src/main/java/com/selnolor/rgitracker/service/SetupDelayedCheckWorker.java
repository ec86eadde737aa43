/*
 * Runs once, after the delay set by RgiUtils.scheduleDelayedCheck, and passes the sync interval
 * stored in its input data to RgiUtils.schedulePeriodicCheck. That call either cancels the
 * repeating status check or starts it again. The worker then reports success.
 */
package com.selnolor.rgitracker.service;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selnolor.rgitracker.util.RgiUtils;

public class SetupDelayedCheckWorker extends Worker {

    public SetupDelayedCheckWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // read the sync interval passed with the delayed work
        String syncFreq = getInputData().getString("com.selnolor.rgitracker.syncfreq");

        Log.d("DelayingWorker", "Starting periodic worker for " + syncFreq);

        // A value of "-1" cancels the periodic check. Any other value is parsed as a number of
        // minutes.
        RgiUtils.schedulePeriodicCheck(getApplicationContext(), syncFreq);

        return ListenableWorker.Result.success();
    }
}
