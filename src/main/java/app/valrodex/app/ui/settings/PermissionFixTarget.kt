package app.valrodex.app.ui.settings

/** OS settings screen opened by a 1-tap permission fix. */
enum class PermissionFixTarget { APP_SETTINGS, LOCATION_SETTINGS }
