package app.valrodex.ar

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

private const val LOCATION_CHECK_INTERVAL_MS = 2_000L

private const val SCAN_HINT =
    "Pokaż otoczenie kamerze — rozejrzyj się powoli w lewo, prawo, górę i dół. " +
        "To pomaga ustalić dokładną pozycję."

private const val TAG = "ArMarkers"

private val DebugChipHeight = 27.dp

@Composable
private fun rememberArFrameHolder(): ArFrameHolder = remember { ArFrameHolder() }

@Composable
private fun rememberArMarkerTracking(): ArMarkerTracking = remember { ArMarkerTracking() }

@Composable
private fun rememberArOcclusion(): ArOcclusionRuntime =
    remember { ArOcclusionRuntime() }

/**
 * hasExtra separates a missing extra from a stored 0, since getIntExtra returns 0 for both.
 */
internal fun Intent.legColor(key: String): Int? =
    if (hasExtra(key)) getIntExtra(key, 0) else null

/**
 * Null means the extra is absent, so callers can tell it apart from an explicit false.
 */
internal fun Intent.booleanOrNull(key: String): Boolean? =
    if (hasExtra(key)) getBooleanExtra(key, false) else null
