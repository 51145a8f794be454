package org.zenvirel.wallet

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import north.node.NodeError

/**
 * Incoming-payment discovery. A periodic job checks for payments received since the last seen ledger
 * height and raises a notification for each new one.
 *
 * The last seen height is kept as a plain preference.
 */
object Notifier {
    private const val CHANNEL = "incoming"
    /**
     * One id ties schedule, cancel and getPendingJob together; since the job is persisted,
     * changing it would leave the old job running under its former id.
     */
    private const val JOB = 1867
    private const val PREFS = "north.notify"
    private const val LAST_HEIGHT = "lastHeight"
    private const val ENABLED = "enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(context: Context): Boolean = prefs(context).getBoolean(ENABLED, false)

    /**
     * Turns background discovery on or off, forgetting the last seen height, and schedules or cancels
     * the job to match.
     */
    fun enable(context: Context, on: Boolean) {
        // Dropping the height makes the next pass a fresh baseline, so re-enabling does not notify
        // everything received while discovery was off.
        prefs(context).edit().putBoolean(ENABLED, on).remove(LAST_HEIGHT).apply()
        runCatching { schedule(context) }
    }

    /** Schedules the 15-minute periodic discovery job unless it is already pending; cancels it when discovery is off. */
    fun schedule(context: Context) {
        val jobScheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (!enabled(context)) {
            jobScheduler.cancel(JOB)
            return
        }
        // Scheduling again under the same id would replace the pending job and restart its period,
        // so this can run on every launch.
        if (jobScheduler.getPendingJob(JOB) != null) return
        // Fifteen minutes is the shortest period JobScheduler allows; persisting keeps the job
        // across reboots.
        val job = JobInfo.Builder(JOB, ComponentName(context, WatchJob::class.java))
            .setPeriodic(15 * 60 * 1000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build()
        jobScheduler.schedule(job)
    }

    /** One discovery pass. */
    @Throws(NodeError::class, EngineError::class, SetupError::class)
    fun check(context: Context) {
        if (!enabled(context)) return
        val setup = Stores.open(context).load() ?: return
        val info = Stores.wallet(context).load()
        // -1 marks that no baseline exists yet.
        val lastHeight = prefs(context).getInt(LAST_HEIGHT, -1)
        val (height, incoming) = Gateway.of(setup).incomingSince(info, lastHeight)
        // Only notify from the second pass on; the first establishes the baseline.
        if (lastHeight >= 0) incoming.forEachIndexed { i, item -> show(context, item, i) }
        // Saved only after the lookup succeeds; if it throws, the height stays and the next pass
        // covers the same range again.
        prefs(context).edit().putInt(LAST_HEIGHT, height).apply()
    }

    private fun show(context: Context, item: Incoming, n: Int) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT),
        )
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // A block reward is labelled as a reward, not as an incoming payment.
        val found = context.getString(
            if (item.move.coinbase) R.string.notify_reward else R.string.notify_payment,
        )
        // The amount stays off the lock screen: there only the public version, carrying just the title,
        // is shown.
        val kind = context.getString(if (item.own) R.string.history_wallet else R.string.history_watched)
        val private = "+${Format.coins(item.move.receivedSat)} NORTH, $kind, " +
            context.getString(R.string.notify_block, item.move.height)
        val public = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(found)
            .build()
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(found)
            .setContentText(private)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .build()
        // Example: txid hash h at index 2 gives id h+2, so two items of one pass with the same
        // txid still get separate ids; the sum may wrap, which an id tolerates.
        manager.notify(item.move.txid.hashCode() + n, notification)
    }
}
