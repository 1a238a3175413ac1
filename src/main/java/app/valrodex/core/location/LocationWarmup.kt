package app.valrodex.core.location

import app.valrodex.core.geo.LatLng

/**
 * The most recent published fix, or null once cleared.
 */
object LocationWarmup {
    /**
     * Volatile so a value set on one thread is visible to readers on others.
     */
    @Volatile
    var last: LatLng? = null
        private set

    fun set(value: LatLng) {
        last = value
    }

    fun clear() {
        last = null
    }
}
