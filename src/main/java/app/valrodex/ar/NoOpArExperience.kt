/*
 * Implements ArExperience with a fixed backend name and an availability check that returns false
 * without reading the context.
 */
package app.valrodex.ar

import android.content.Context

/**
 * Fallback backend. Always unavailable.
 */
class NoOpArExperience : ArExperience {
    override val backendName: String = "noop"
    override fun isAvailable(context: Context): Boolean = false
}
