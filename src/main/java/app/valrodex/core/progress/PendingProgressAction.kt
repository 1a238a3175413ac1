package app.valrodex.core.progress

import kotlinx.serialization.Serializable

/** Одно действие прогресса, ожидающее отправки. */
@Serializable
data class PendingProgressAction(
    val id: String,
    val type: String,
    val occurredAt: String,
    val localRunId: String? = null,
    val routeId: String? = null,
    val runId: String? = null,
    val pointId: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val method: String? = null,
    val puzzleAnswer: String? = null
)
