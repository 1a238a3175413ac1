/*
 * Bundles update status, progress and callbacks. info may be null, while onInstall always receives
 * a non-null ApkReleaseInfo.
 */
package app.valrodex.app.ui.settings

import app.valrodex.app.update.ApkReleaseInfo

internal data class UpdatePanel(
    val info: ApkReleaseInfo?,
    val message: String?,
    val error: String?,
    val busy: Boolean,
    val progress: Int,
    val onCheck: () -> Unit,
    val onInstall: (ApkReleaseInfo) -> Unit,
)
