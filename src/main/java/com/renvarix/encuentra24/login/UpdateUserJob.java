/*
 * Refreshes the stored user in the background. scheduleJob queues this service with JobScheduler
 * to run after a delay, and onStartJob fetches user info asynchronously. A successful UserResult
 * replaces LoginUtils' current user, and jobFinished closes the job in every reply path.
 */
package com.renvarix.encuentra24.login;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.zenmeren.commons.errors.ServiceError;
import com.renvarix.encuentra24.api.user.UserParser;
import com.renvarix.encuentra24.api.user.UserResult;
import com.renvarix.encuentra24.api.userinfo.UserInfoRequest;
import com.renvarix.encuentra24.net.client.CachedCallService;
import com.renvarix.encuentra24.net.client.CallListener;
import com.renvarix.encuentra24.net.client.ServiceResponse;
import com.renvarix.encuentra24.utils.LoginUtils;

import java.util.concurrent.TimeUnit;

import java9.util.Optional;

public class UpdateUserJob extends JobService {

    /**
     * Does nothing if the system returns no JobScheduler. The delay is in milliseconds.
     */
    public static void scheduleJob(Context context, long delay) {
        Optional.ofNullable((JobScheduler) ContextCompat.getSystemService(context, JobScheduler.class))
                .ifPresent(jobScheduler -> {
                    scheduleJobOn(context, delay, jobScheduler);
                });
    }

    private static void scheduleJobOn(Context ctx, long delay, JobScheduler jobScheduler) {
        final ComponentName cmp = new ComponentName(ctx, UpdateUserJob.class);
        // A fixed id of 0 means a new schedule replaces any pending job with that id.
        final JobInfo.Builder builder = new JobInfo.Builder(0, cmp);

        // For example, a delay of 60000 allows a start after one minute, with the deadline below
        // at four minutes.
        builder.setMinimumLatency(delay);
        // work must run at the latest three minutes after the given delay.
        builder.setOverrideDeadline(delay + TimeUnit.MINUTES.toMillis(3));
        // Once the override deadline passes, JobScheduler runs the job even without a network.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        // jobScheduler.schedule returns one of two integers:
        // RESULT_FAILURE or RESULT_SUCCESS, return value unused here.
        jobScheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new CachedCallService<>(new UserParser()).executeAsync(new UserInfoRequest(), new CallListener() {
            @Override
            public void onError(ServiceError error) {
                // false asks for no reschedule, so a failed fetch waits for the next scheduleJob
                // call.
                jobFinished(params, false);
            }

            @Override
            public void onCallObtained(String id, ServiceResponse response) {
                // Any other reply leaves the current user unchanged.
                if (response.isSuccess() && response instanceof UserResult) {
                    LoginUtils.getInstance().setCurrentUser(((UserResult) response).getUser());
                }
                jobFinished(params, false);
            }
        });


        // true keeps the job running until a listener calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Ask the system to reschedule the job.
        return true;
    }

}
