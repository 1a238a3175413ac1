package app.valrodex.app.ui.map

import androidx.annotation.StringRes
import androidx.compose.ui.Alignment

/** One guided-tour step. Copy is localized via [titleRes]/[bodyRes]. */
internal data class TourStep(
    val emoji: String,
    @StringRes val titleRes: Int,
    @StringRes val bodyRes: Int,
    val alignment: Alignment,
)
