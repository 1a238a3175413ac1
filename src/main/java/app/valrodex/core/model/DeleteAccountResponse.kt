/*
 * Models the delete-account reply; defaults let any absent field decode as false or as zero
 * counts.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountResponse(
    val ok: Boolean = false,
    val deleted: DeletedCounts = DeletedCounts(),
) {
    @Serializable
    data class DeletedCounts(
        val events: Int = 0,
        val finds: Int = 0,
        val runs: Int = 0,
    )
}
