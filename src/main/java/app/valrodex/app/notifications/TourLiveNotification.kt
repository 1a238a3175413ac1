/*
 * Builds and posts one ongoing, silent notification for a live tour from a TourLivePlan, whose
 * flags pick the progress bar, chronometer, subtext and stop action. build and post both create
 * the low-importance channel before anything is shown. post and cancel act on a fixed id and also
 * clear an older id. Tapping opens MainActivity, and the stop action sends an intent to
 * TourLiveService.
 */
package app.valrodex.app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import app.valrodex.app.MainActivity
import app.valrodex.app.R

object TourLiveNotification {
    const val CHANNEL_ID = "tour_live"
    const val NOTIFICATION_ID = 4002
    /**
     * An older id that every post and cancel clears, so a notification left under it goes away.
     */
    private const val LEGACY_ID = 4001

    fun build(context: Context, plan: TourLivePlan, startedAtMs: Long): Notification {
        // The channel is also set up here, so a caller that only builds the Notification still
        // gets the channel.
        ensureChannel(context)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_tour)
            .setContentTitle(context.getString(plan.titleRes, plan.titleArg))
            .setContentText(context.getString(plan.textRes, plan.progressValue, plan.progressMax))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(
                if (plan.mode == TourLiveMode.ROUTE) NotificationCompat.CATEGORY_NAVIGATION
                else NotificationCompat.CATEGORY_SERVICE,
            )
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openApp(context))

        plan.subText?.let(builder::setSubText)
        // Indeterminate is false, so the bar shows progressValue of progressMax; for example, 3 of
        // 10 fills thirty percent.
        if (plan.progress) builder.setProgress(plan.progressMax, plan.progressValue, false)
        if (plan.chronometer) {
            // The chronometer counts up from startedAtMs, which is also set as the when time.
            builder.setUsesChronometer(true).setWhen(startedAtMs).setShowWhen(true)
        } else {
            builder.setShowWhen(false)
        }
        if (plan.stopAction) {
            // Icon 0 means the action has no icon.
            builder.addAction(0, context.getString(R.string.notif_live_action_stop), stopTour(context))
        }
        return builder.build()
    }

    fun post(context: Context, plan: TourLivePlan, startedAtMs: Long) {
        val manager = ensureChannel(context) ?: return
        // Errors from notify are swallowed, and the older id is still cleared afterwards.
        runCatching { manager.notify(NOTIFICATION_ID, build(context, plan, startedAtMs)) }
        cancelLegacy(context)
    }

    fun cancel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching { manager.cancel(NOTIFICATION_ID) }
        cancelLegacy(context)
    }

    private fun cancelLegacy(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching { manager.cancel(LEGACY_ID) }
    }

    private fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java).apply {
                // Brings an existing MainActivity to the front instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun stopTour(context: Context): PendingIntent =
        PendingIntent.getService(
            context,
            1,
            Intent(context, TourLiveService::class.java).setAction("app.valrodex.app.action.TOUR_LIVE_STOP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun ensureChannel(context: Context): NotificationManager? {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return null
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_live_channel),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.notif_live_channel_desc)
            setShowBadge(false)
            setSound(null, null)
            enableVibration(false)
        }
        // Creating a channel that already exists is not an error and only updates its name and
        // description, so calling this on every post is fine.
        manager.createNotificationChannel(channel)
        return manager
    }
}
