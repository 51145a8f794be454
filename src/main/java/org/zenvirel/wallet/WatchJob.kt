package org.zenvirel.wallet

import android.app.job.JobParameters
import android.app.job.JobService

import kotlin.concurrent.thread

/**
 * Scheduled job that runs [Notifier.check] on a background thread and always
 * reports itself finished, whether or not the check succeeded.
 */
class WatchJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread(name = "zenvirel-watch-job") {
            try {
                Notifier.check(applicationContext)
            } catch (e: Exception) {
            } finally {
                // Passing false means the job is never rescheduled, even after a failed check.
                jobFinished(params, false)
            }
        }
        // Returning true keeps the job open until the thread calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
