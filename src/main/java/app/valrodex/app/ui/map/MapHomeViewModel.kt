package app.valrodex.app.ui.map

// Default city for the startup map context.
private const val STARTUP_CITY = "warsaw"

// FIND-ON-MAP: poll interval while waiting for the selected POI to load.
private const val FIND_FOCUS_POLL_MS = 300L

// FIND-ON-MAP: max wait for the selected POI to load into the viewport.
private const val FIND_FOCUS_WAIT_MS = 20_000L

// NAV: reroute only after the user moved this far since the last route request.
private const val REROUTE_MIN_MOVE_METERS = 10.0

// NAV: but never request more often than this while moving.
private const val REROUTE_INTERVAL_MS = 4_000L

// NAV: inline banner auto-hide window.
private const val NOTICE_AUTO_HIDE_MS = 4_000L

// NAV ARRIVED: straight-line distance to the next stop that counts as arrival.
private const val APPROACH_ARRIVAL_METERS = 20.0

// STARTUP ORDERING: how long startup waits for the location fix before falling
// back, and the overall startup deadline.
private const val STARTUP_PUCK_GRACE_MS = 4_000L
/**
 * With these values, falling back after the 4 s location grace still leaves 8 s before the 12 s
 * startup deadline.
 */
private const val STARTUP_DEADLINE_MS = 12_000L
