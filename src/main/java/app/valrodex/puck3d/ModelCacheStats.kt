/*
 * Holds 3D model cache counters and derives a hit rate from them.
 */
package app.valrodex.puck3d

/** Statystyki cache modeli 3D. */
data class ModelCacheStats(
    val capacity: Int,
    val size: Int,
    val hits: Long,
    val misses: Long,
    val loads: Long,
    val evictions: Long,
) {
    /**
     * 0.0 when there were no lookups; 3 hits and 1 miss give 0.75.
     */
    val hitRate: Double
        get() = if (hits + misses == 0L) 0.0 else hits.toDouble() / (hits + misses)

    override fun toString(): String {
        return "slots=$size/$capacity trafienia=$hits pudła=$misses buildy=$loads wyrzucone=$evictions"
    }
}
