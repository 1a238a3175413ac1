package app.valrodex.app.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * The foreground service that carries the live tour notification. [TourLive] starts it and asks
 * it to redraw; the notification's Stop action ends the route surface here.
 */
class TourLiveService : Service() {

    override fun onCreate() {
        super.onCreate()
        TourLive.attach(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                TourLive.forgetRoute()
                // The app still runs: its own surface stays; otherwise the service goes.
                if (TourLive.appRunning()) renderApp() else finishQuietly()
            }
            ACTION_UPDATE -> {
                val update = TourLiveUpdate.fromExtras(
                    intent.getStringExtra(EXTRA_ROUTE_NAME),
                    intent.getIntExtra(EXTRA_COMPLETED, -1),
                    intent.getIntExtra(EXTRA_TOTAL, -1),
                    intent.getBooleanExtra(EXTRA_NEAR, false),
                )?.withNextStop(
                    intent.getStringExtra(EXTRA_NEXT_NAME),
                    if (intent.hasExtra(EXTRA_NEXT_DISTANCE)) intent.getDoubleExtra(EXTRA_NEXT_DISTANCE, 0.0) else null,
                )
                if (update != null) render(update) else renderApp()
            }
            else -> TourLive.current()?.let { render(it) } ?: renderApp()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        TourLive.detach(this)
        super.onDestroy()
    }

    /** Shows the route's progress. */
    internal fun render(update: TourLiveUpdate) {
        val locale = resources.configuration.locales[0]
        show(TourLiveContent.plan(update, locale))
    }

    /** Shows the app-only surface. */
    internal fun renderApp() = show(TourLiveContent.appPlan())

    /** Takes the notification down and stops, without a trace. */
    internal fun finishQuietly() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        TourLiveNotification.cancel(this)
        stopSelf()
    }

    private fun show(plan: TourLivePlan) {
        val notification = TourLiveNotification.build(this, plan, TourLive.startedAt())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(TourLiveNotification.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(TourLiveNotification.NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val ACTION_STOP = "app.valrodex.app.action.TOUR_LIVE_STOP"
        private const val ACTION_UPDATE = "app.valrodex.app.action.TOUR_LIVE_UPDATE"
        private const val EXTRA_ROUTE_NAME = "routeName"
        private const val EXTRA_COMPLETED = "completedStops"
        private const val EXTRA_TOTAL = "totalStops"
        private const val EXTRA_NEAR = "nearNextStop"
        private const val EXTRA_NEXT_NAME = "nextStopName"
        private const val EXTRA_NEXT_DISTANCE = "nextStopDistanceMeters"

        /** Starts or redraws the service for a route. */
        fun updateIntent(context: Context, update: TourLiveUpdate): Intent =
            Intent(context, TourLiveService::class.java)
                .setAction(ACTION_UPDATE)
                .putExtra(EXTRA_ROUTE_NAME, update.routeName)
                .putExtra(EXTRA_COMPLETED, update.completedStops)
                .putExtra(EXTRA_TOTAL, update.totalStops)
                .putExtra(EXTRA_NEAR, update.nearNextStop)
                .apply {
                    update.nextStopName?.let { putExtra(EXTRA_NEXT_NAME, it) }
                    update.nextStopDistanceMeters?.let { putExtra(EXTRA_NEXT_DISTANCE, it) }
                }

        /** Starts or redraws the service for the app alone. */
        fun appIntent(context: Context): Intent = Intent(context, TourLiveService::class.java)
    }
}
