package app.valrodex.puck3d

/**
 * Limity liczby instancji pucków dla poszczególnych rodzajów.
 */
data class PuckLimits(val nearby: Int, val lobby: Int, val npc: Int)
