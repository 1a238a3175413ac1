/*
 * Icon plus title and body string resources for rendering a GPS overlay.
 */
package app.valrodex.app.ui.map

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

internal data class GpsOverlayContent(
    val icon: ImageVector,
    @StringRes val titleRes: Int,
    @StringRes val bodyRes: Int,
)
