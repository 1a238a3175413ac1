package app.valrodex.app.ui.arcam

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import app.valrodex.app.ui.map.MapPuckSession
import app.valrodex.ar.ui.ArQualityChip
import app.valrodex.core.model.CharacterAppearance
import kotlinx.coroutines.flow.first

/**
 * The 2D AR camera (the fallback when ARCore is not there) and the flights around it.
 *
 * While [open] is true: the possession timeline runs ([PossessionTimeline.DURATION_MS]) and sets
 * [MapPuckSession.possessionProgress], so the map's frame loop flies [PossessionFlight] from
 * [mapCamera] under [PossessionOverlay]'s veil; at [PossessionTimeline.handoverProgress] the
 * [ArCamScreen] comes in (faded in by the timeline's reveal) and the flight holds its arrival
 * camera. Its close (or back) clears the possession and runs [ReleaseFlight] over
 * [ReleaseFlight.DURATION_MS] through [MapPuckSession.releaseProgress] under [ReleaseOverlay];
 * when the release is done both progresses are NaN again and [onClosed] fires.
 *
 * The map screen composes this last in its root Box, over the MapboxMap and its chrome, with
 * `open` set when the find sheet's "open AR" resolves through `ArEntryDecision`/
 * `PossessionPlanner` to the 2D camera, and cleared in [onClosed]. [mapCamera] reads the map's
 * camera (null before the map is ready: the flight frames are then skipped).
 */
@Composable
fun ArCamHandoverHost(
    open: Boolean,
    session: MapPuckSession,
    mapCamera: () -> PossessionFlight.Camera?,
    fix: ArCamFix?,
    targets: List<ArCamTarget>,
    routeName: String?,
    appearance: CharacterAppearance,
    gpsChip: ArQualityChip,
    onCollect: (String) -> Unit,
    onClosed: () -> Unit,
    modifier: Modifier = Modifier,
    routeDataHint: ArCamRouteDataHint = ArCamRouteDataHint.NONE,
) {
    // Raw timeline progress of the possession (held at 1 while the camera is shown) and of the
    // release; NaN when that part is not running.
    var possession by remember { mutableFloatStateOf(Float.NaN) }
    var release by remember { mutableFloatStateOf(Float.NaN) }
    var closeRequested by remember { mutableStateOf(false) }
    val currentMapCamera by rememberUpdatedState(mapCamera)
    val currentOnClosed by rememberUpdatedState(onClosed)
    LaunchedEffect(open) {
        if (!open) return@LaunchedEffect
        try {
            closeRequested = false
            session.releaseProgress = Double.NaN
            session.possessionFrom = currentMapCamera()
            val start = withFrameMillis { it }
            do {
                val raw = withFrameMillis { PossessionTimeline.progressAt(it - start) }
                possession = raw
                session.possessionProgress = PossessionFlight.progressFor(raw.toDouble())
            } while (raw < 1f && !closeRequested)
            snapshotFlow { closeRequested }.first { it }
            possession = Float.NaN
            session.possessionProgress = Double.NaN
            session.releaseFrom = currentMapCamera()
            val releaseStart = withFrameMillis { it }
            do {
                val raw = withFrameMillis { ReleaseFlight.progressAt(it - releaseStart) }
                release = raw
                session.releaseProgress = raw.toDouble()
            } while (raw < 1f)
        } finally {
            possession = Float.NaN
            release = Float.NaN
            session.possessionProgress = Double.NaN
            session.releaseProgress = Double.NaN
        }
        currentOnClosed()
    }
    val cameraShown by remember {
        derivedStateOf { !possession.isNaN() && possession >= PossessionTimeline.handoverProgress() }
    }
    val veiled by remember { derivedStateOf { !possession.isNaN() && possession < 1f } }
    val releasing by remember { derivedStateOf { !release.isNaN() } }
    BackHandler(enabled = cameraShown) { closeRequested = true }
    Box(modifier.fillMaxSize()) {
        if (cameraShown) {
            ArCamScreen(
                fix = fix,
                targets = targets,
                routeName = routeName,
                appearance = appearance,
                onClose = { closeRequested = true },
                modifier = Modifier.graphicsLayer { alpha = PossessionTimeline.frame(possession).reveal },
                routeDataHint = routeDataHint,
                target = fix?.let { ArCamMath.collectibleInReach(targets, it.lat, it.lng) },
                onSelectTarget = onCollect,
                gpsChip = gpsChip,
            )
        }
        if (veiled) PossessionOverlay({ possession })
        if (releasing) ReleaseOverlay({ release })
    }
}
