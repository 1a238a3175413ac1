package app.valrodex.core.model

import kotlinx.serialization.Serializable

/// Request body for deleting the account; `confirm` is sent as given.
@Serializable
data class DeleteAccountRequest(
    val confirm: String,
)
