/*
 * Turns one frame's inputs into a single camera plan by strict priority: a touch skips the frame,
 * then a possession flight, then a release flight, then the plan of the current mode. Flights are
 * active when their progress is finite, so NaN marks "no flight". Most required coordinates that
 * are not finite make the frame skip instead of writing a partial camera. Only follow mode keeps
 * state between frames: the last written position, bearing and zoom, which `reset` clears.
 */
package app.valrodex.app.ui.map

import app.valrodex.app.ui.arcam.PossessionFlight
import app.valrodex.app.ui.arcam.ReleaseFlight

class FrameCameraArbiter {
    // Last written follow camera, used to skip follow writes that would not change anything.
    private var lastLng = Double.NaN
    private var lastLat = Double.NaN
    private var lastBearing = Double.NaN
    private var lastZoom = Double.NaN

    /** The single camera decision for one frame: a user gesture skips, then a possession flight
     *  with finite progress wins, then a release flight with finite progress, then the plan of
     *  the current mode (FPS, north, follow or browse). */
    fun decide(input: FrameCameraInput): FrameCameraPlan {
        // A touch outranks everything, including a flight already in progress.
        if (input.userTouching) return FrameCameraPlan.Skip
        // Possession is checked before release, so when both progress values are finite the
        // possession flight wins.
        if (input.possessionProgress.isFinite()) return decidePossession(input)
        if (input.releaseProgress.isFinite()) return decideRelease(input)
        return when (input.mode) {
            FrameCameraMode.FPS -> decideFps(input)
            FrameCameraMode.NORTH -> decideNorth(input)
            FrameCameraMode.FOLLOW -> decideFollow(input)
            FrameCameraMode.BROWSE -> decideBrowse(input)
        }
    }

    private fun decidePossession(input: FrameCameraInput): FrameCameraPlan {
        // The flight centre and start zoom and pitch must all be finite; a non-finite start
        // bearing falls back to 0 instead of skipping.
        val lng = input.possessionLng.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val lat = input.possessionLat.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val fromZoom = input.possessionFromZoom.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val fromPitch = input.possessionFromPitch.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val camera = PossessionFlight.cameraAt(
            progress = input.possessionProgress,
            from = PossessionFlight.Camera(fromZoom, fromPitch, input.possessionFromBearing.takeIf { it.isFinite() } ?: 0.0),
            targetBearing = input.possessionTargetBearing,
        )
        return FrameCameraPlan.Full(lng, lat, camera.zoom, camera.pitch, camera.bearing, FramePadding.ZERO)
    }

    private fun decideRelease(input: FrameCameraInput): FrameCameraPlan {
        val lng = input.releaseLng.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val lat = input.releaseLat.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val fromZoom = input.releaseFromZoom.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val fromPitch = input.releaseFromPitch.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        // The release flight ends at the same zoom and pitch that a follow-mode recentre uses.
        val target = navViewOptions()
        val camera = ReleaseFlight.cameraAt(
            progress = input.releaseProgress,
            from = PossessionFlight.Camera(fromZoom, fromPitch, input.releaseFromBearing.takeIf { it.isFinite() } ?: 0.0),
            target = ReleaseFlight.Target(zoom = target.zoom, pitch = target.pitch),
            targetBearing = input.releaseTargetBearing,
        )
        // Release uses the session padding, while possession uses zero padding.
        return FrameCameraPlan.Full(lng, lat, camera.zoom, camera.pitch, camera.bearing, FramePadding.SESSION)
    }

    private fun decideFps(input: FrameCameraInput): FrameCameraPlan = when {
        // Only the centre is checked; the zoom, pitch and bearing are written exactly as they
        // arrive.
        !input.fpsLng.isFinite() || !input.fpsLat.isFinite() -> FrameCameraPlan.Skip
        else -> FrameCameraPlan.Full(
            input.fpsLng,
            input.fpsLat,
            input.fpsZoom,
            input.fpsPitch,
            input.fpsBearing,
            FramePadding.FPS,
        )
    }

    private fun decideNorth(input: FrameCameraInput): FrameCameraPlan {
        val fromBearing = input.northFromBearing.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val eased = input.northEased.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        // the north rotation keeps the camera's live centre and zoom
        val lng = input.camLng.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val lat = input.camLat.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val zoom = input.camZoom.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        // The pitch comes from the live camera without a finiteness check, unlike the centre and
        // zoom.
        return FrameCameraPlan.Full(
            lng = lng,
            lat = lat,
            zoom = zoom,
            pitch = input.camPitch,
            bearing = northBearing(fromBearing, eased),
            padding = FramePadding.NONE,
        )
    }

    private fun decideFollow(input: FrameCameraInput): FrameCameraPlan {
        val lng = input.followLng.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val lat = input.followLat.takeIf { it.isFinite() } ?: return FrameCameraPlan.Skip
        val bearing = input.followBearing.takeIf { it.isFinite() } ?: 0.0
        // A recentre always writes and skips the step filter. It stores the position and bearing
        // but not the zoom, so the next filtered frame still compares against the earlier zoom.
        if (input.recenterRequested) {
            val target = navViewOptions()
            // remember the recentred position for the step filter below
            lastLng = lng
            lastLat = lat
            lastBearing = bearing
            return FrameCameraPlan.Full(lng, lat, target.zoom, target.pitch, bearing, FramePadding.SESSION)
        }
        val pitch = easePitchToward(input.camPitch, navPitchForZoom(input.camZoom), input.dtSeconds)
        // The tilt eases whenever it needs to, independently of the step filter below
        val pitchMoved = Math.abs(pitch - input.camPitch) > 0.05
        val moved = shouldWriteFollow(lastLng, lastLat, lastBearing, lastZoom, lng, lat, bearing, input.camZoom, lat)
        // The frame is skipped only when neither the step filter nor the pitch ease calls for a
        // write.
        if (!moved && !pitchMoved) return FrameCameraPlan.Skip
        // The memory changes only when a write happens, so small steps are measured against the
        // last written camera rather than the previous frame.
        lastLng = lng
        lastLat = lat
        lastBearing = bearing
        lastZoom = input.camZoom
        return FrameCameraPlan.FollowTrack(lng, lat, bearing, pitch)
    }

    private fun decideBrowse(input: FrameCameraInput): FrameCameraPlan {
        val wantPitch = navPitchForZoom(input.camZoom)
        // The pitch eases only when `shouldAutoPitch` agrees, given the gesture, command and
        // animation flags passed to it.
        if (!shouldAutoPitch(
                commandIdle = input.commandIdle,
                tilting = input.tilting,
                panning = input.panning,
                scaling = input.scaling,
                animationInProgress = input.animationInProgress,
                currentPitch = input.camPitch,
                targetPitch = wantPitch,
            )
        ) return FrameCameraPlan.Skip
        // tilt-only: browse mode never rotates or recentres the map
        return FrameCameraPlan.PitchOnly(easePitchToward(input.camPitch, wantPitch, input.dtSeconds))
    }

    /** Forget the follow-mode step filter memory. */
    fun reset() {
        lastLng = Double.NaN
        lastLat = Double.NaN
        lastBearing = Double.NaN
        lastZoom = Double.NaN
    }
}
