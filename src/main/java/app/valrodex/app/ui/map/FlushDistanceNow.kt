/*
 * Calls flushNow on the uploader for the given mode and swallows any exception it throws.
 */
package app.valrodex.app.ui.map

import app.valrodex.core.location.track.DistanceUploader
import app.valrodex.core.location.track.TrackMode

suspend fun flushDistanceNow(uploader: DistanceUploader, mode: TrackMode) {
    runCatching { uploader.flushNow(mode) }
}
