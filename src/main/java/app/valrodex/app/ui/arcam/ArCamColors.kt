package app.valrodex.app.ui.arcam

import androidx.compose.ui.graphics.Color

// Kolory warstwy ArCam, trzymane jako konkretne wartości ARGB.
internal object ArCamColors {
    /**
     * Alpha is in the top byte: 0x99 ≈ 60%, 0xCC ≈ 80%.
     */
    val ARROW = Color(0xFF7CF7B0)
    val IDLE = Color(0x99FFFFFF)
    val BEHIND = Color(0xFFFF8A65)
    val BEHIND_SOFT = Color(0xCC7A2E12)
}
