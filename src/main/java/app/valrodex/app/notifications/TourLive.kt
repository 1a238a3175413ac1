package app.valrodex.app.notifications

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Public facade for the tour-mode surface. Two responsibilities:
 *
 * 1. Owns the *decision* - the [TourLiveState] and how events move it - and asks
 *    the Android layer nothing but what it can currently do. The decision lives
 *    in the pure [TourLiveSession].
 * 2. Turns that decision into a *surface*: a foreground [TourLiveService], a plain
 *    notification when the service cannot start, or nothing at all.
 */
object TourLive {

    // The decision state. Every transition happens inside the lock.
    @Volatile private var current = TourLiveState()

    // The running service, so an event can reach it without starting it again.
    @Volatile private var service: TourLiveService? = null

    // -- Triggers --------------------------------------------------------------

    /** The app has started. */
    fun startSession(context: Context) = dispatch(context, TourLiveEvent.AppStarted)

    /** A route is shown or has changed. */
    fun show(context: Context, update: TourLiveUpdate) = dispatch(context, TourLiveEvent.RouteShown(update))

    /** The route is no longer shown. */
    fun hide(context: Context) = dispatch(context, TourLiveEvent.RouteGone)

    /** The app has closed. */
    fun endSession(context: Context) = dispatch(context, TourLiveEvent.AppClosed)

    /** Drops the route and its start time; whether the app runs is kept. */
    internal fun forgetRoute() {
        // Copies the state, so appRunning survives. Until a new start time is set, startedAt()
        // falls back to the current time.
        synchronized(this) { current = current.copy(route = null, startedAtMs = null) }
    }

    // -- What the service reads from us ----------------------------------------

    /** Whether the app session is running. */
    internal fun appRunning(): Boolean = current.appRunning

    /** The route shown now, or null. */
    internal fun current(): TourLiveUpdate? = current.route

    /** Start time for the timer in epoch millis, or now when none is known. */
    internal fun startedAt(): Long = current.startedAtMs ?: System.currentTimeMillis()

    // -- Service lifecycle ------------------------------------------------------

    internal fun attach(service: TourLiveService) { this.service = service }

    /**
     * Identity check: an older instance that detaches after a newer one has attached must not
     * clear the newer reference.
     */
    internal fun detach(service: TourLiveService) {
        if (this.service === service) this.service = null
    }

    // -- Effects ----------------------------------------------------------------

    // Runs the pure decision, then performs what it asked for - and nothing else.
    // Only the Android calls live here; everything that *decides* is in
    // [TourLiveSession].
    private fun dispatch(context: Context, event: TourLiveEvent) {
        // Every probe and effect below uses the application context rather than the caller's
        // context.
        val app = context.applicationContext
        val decision: TourLiveDecision
        // Deciding and storing happen in one lock, so two events never both decide from the same
        // old state.
        synchronized(this) {
            decision = TourLiveSession.decide(current, event, abilities(app))
            current = decision.state
        }
        // Effects run after the lock is released. Calls to current() and startedAt() read the
        // state again, and it may already reflect a later event.
        when (decision.effect) {
            TourLiveEffect.None -> Unit
            TourLiveEffect.Foreground -> foreground(app)
            TourLiveEffect.NotifyOnly -> TourLiveNotification.post(app, planFor(app), startedAt())
            TourLiveEffect.Stop -> stop(app)
        }
    }

    private fun foreground(context: Context) {
        // The block's return is a non-local return from foreground(), so a running service is
        // redrawn and no second start is requested.
        synchronized(this) { service }?.let { running ->
            // The service already runs: it only needs to redraw.
            current()?.let { running.render(it) } ?: running.renderApp()
            return
        }
        // Start the service for the current route, or for the app alone.
        val intent = current()?.let { TourLiveService.updateIntent(context, it) }
            ?: TourLiveService.appIntent(context)
        // startForegroundService can be refused, e.g. while the app is in the
        // background. If the service cannot start, fall back to the plainest
        // surface that can: a notification.
        runCatching { ContextCompat.startForegroundService(context, intent) }
            .onFailure { TourLiveNotification.post(context, planFor(context), startedAt()) }
    }

    /**
     * With a running service, the service takes down its own surface. Otherwise only the plain
     * notification from the fallback path is cancelled.
     */
    private fun stop(context: Context) {
        val running = synchronized(this) { service }
        if (running != null) running.finishQuietly() else TourLiveNotification.cancel(context)
    }

    // -- What we are allowed to do right now ------------------------------------

    private fun planFor(context: Context): TourLivePlan {
        val route = current()
        // Without a route, the plan is the app-only fallback, whatever the route state was before.
        if (route == null) return TourLiveContent.appPlan()
        // Format in the locale of the current configuration.
        val locale = context.resources.configuration.locales[0]
        // Formatting uses the first locale of the current configuration.
        return TourLiveContent.plan(route, locale)
    }

    /**
     * Abilities are probed again for every event, because permissions and notification settings
     * can change between events.
     */
    private fun abilities(context: Context) = app.valrodex.app.notifications.TourLiveAbilities(
        notifications = TourNotifications.canNotify(context),
        locationService = TourLivePolicy.canStartLocationService(
            sdkInt = Build.VERSION.SDK_INT,
            fineGranted = granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
            coarseGranted = granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    )

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
