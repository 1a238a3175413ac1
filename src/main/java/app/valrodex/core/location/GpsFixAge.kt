package app.valrodex.core.location

/**
 * Maximum age for a REUSABLE GPS fix this app will treat as a fresh position,
 * e.g. for the cache-first lookups in [DeviceLocationProvider]. Shared so every
 * consumer uses the SAME definition of "fresh".
 */
const val GPS_FIX_MAX_AGE_MS: Long = 60_000L
