/*
 * Serializable single-flag result; an absent ok field decodes as false.
 */
package app.valrodex.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = false)
