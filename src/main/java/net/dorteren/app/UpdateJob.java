package net.dorteren.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * The periodic update check and the install slot, both JobScheduler jobs.
 */
public class UpdateJob extends JobService {

    /**
     * These ids identify the jobs within this app's JobScheduler. Any other job using the same id
     * would replace one of them.
     */
    private static final int JOB_CHECK = 4201;
    private static final int JOB_INSTALL = 4202;

    /** 6 h; the OS decides the actual slot. */
    private static final long CHECK_EVERY_MS = 6 * 60 * 60 * 1000L;
    /**
     * Within each 6 h period, the check may run anywhere in the last hour.
     */
    private static final long CHECK_FLEX_MS = 60 * 60 * 1000L;
    /** Install jobs run within an hour after their delay. */
    private static final long INSTALL_DEADLINE_MS = 60 * 60 * 1000L;

    private static JobScheduler scheduler(Context ctx) {
        return ctx.getSystemService(JobScheduler.class);
    }

    private static ComponentName component(Context ctx) {
        return new ComponentName(ctx, UpdateJob.class);
    }

    /**
     * Register the periodic check if it isn't already (idempotent: the job id IS
     * the registration).
     */
    static void scheduleSafely(Context ctx) {
        try {
            schedule(ctx);
        } catch (RuntimeException e) {
            // Auto-updates must not break the caller.
        }
    }

    static void schedule(Context ctx) {
        JobScheduler js = scheduler(ctx);
        // Scheduling the same id again would replace the job and restart its period. Skipping
        // keeps the existing slot.
        if (js == null || js.getPendingJob(JOB_CHECK) != null) {
            return;
        }
        js.schedule(new JobInfo.Builder(JOB_CHECK, component(ctx))
                .setPeriodic(CHECK_EVERY_MS, CHECK_FLEX_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    /** Arm the install job: run after 'delayMs'. */
    static void scheduleInstall(Context ctx, long delayMs) {
        JobScheduler js = scheduler(ctx);
        if (js == null) return;
        // The fixed id replaces any earlier install job, so at most one is ever armed.
        js.schedule(new JobInfo.Builder(JOB_INSTALL, component(ctx))
                .setMinimumLatency(delayMs)
                .setOverrideDeadline(delayMs + INSTALL_DEADLINE_MS)
                .build());
    }

    static void cancelInstall(Context ctx) {
        JobScheduler js = scheduler(ctx);
        if (js != null) {
            js.cancel(JOB_INSTALL);
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread; the check is blocking.
        boolean install = params.getJobId() == JOB_INSTALL;
        new Thread(() -> {
            try {
                if (!install) {
                    AutoUpdate.checkNow(getApplicationContext(), false);
                } else {
                    AutoUpdate.quietInstall(getApplicationContext());
                }
            } catch (Exception e) {
                // Swallow: the next periodic check retries.
            } finally {
                // false means no retry. The periodic job still runs in its next period.
                jobFinished(params, false);
            }
        }, "doublebit-update").start();
        // true means the work continues on the thread until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Asks the system to run the job again. The worker thread is not interrupted.
        return true; // reschedule
    }
}
