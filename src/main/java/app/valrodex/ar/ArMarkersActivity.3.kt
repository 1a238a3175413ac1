package app.valrodex.ar

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.valrodex.ar.proximity.ArProximityPulse
import app.valrodex.ar.proximity.ArProximitySound
import app.valrodex.ar.ui.ArMiniMapStyle
import app.valrodex.ar.ui.ArVpsState
import app.valrodex.core.character.FirstPersonLegs
import app.valrodex.core.marker.MarkerAnimation
import com.google.ar.core.Anchor
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.node.Node

// Readers and writers for the AR markers screen's state holders.

private fun MutableState<String>.readString(): String = this.value
private fun MutableState<String>.readString1(): String = this.value
private fun MutableState<String>.readString2(): String = this.value
private fun MutableState<Boolean>.readBoolean(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean(value: Boolean) { this.value = value }
private fun MutableState<Double?>.readDouble(): Double? = this.value
private fun MutableState<Double?>.readDouble1(): Double? = this.value
private fun MutableState<Boolean>.readBoolean1(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean1(value: Boolean) { this.value = value }
private fun MutableState<String?>.readString3(): String? = this.value
private fun MutableState<ArVpsState>.readArVpsState(): ArVpsState = this.value
private fun MutableState<String?>.readString4(): String? = this.value
private fun MutableState<String?>.readString5(): String? = this.value
private fun MutableState<Boolean>.readBoolean2(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean2(value: Boolean) { this.value = value }
private fun MutableState<ArProximityPulse>.readArProximityPulse(): ArProximityPulse = this.value
private fun MutableState<ArProximitySound>.readArProximitySound(): ArProximitySound = this.value
private fun MutableState<Boolean>.readBoolean3(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean3(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.readBoolean4(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean4(value: Boolean) { this.value = value }
private fun MutableState<Int>.readInt(): Int = this.value
private fun MutableState<Int>.writeInt(value: Int) { this.value = value }
private fun MutableState<Int>.readInt1(): Int = this.value
private fun MutableState<Int>.writeInt1(value: Int) { this.value = value }
private fun MutableState<Int>.readInt2(): Int = this.value
private fun MutableState<Int>.writeInt2(value: Int) { this.value = value }
private fun MutableState<Int>.readInt3(): Int = this.value
private fun MutableState<Int>.writeInt3(value: Int) { this.value = value }
private fun MutableState<Int>.readInt4(): Int = this.value
private fun MutableState<Int>.writeInt4(value: Int) { this.value = value }
private fun MutableState<Int>.readInt5(): Int = this.value
private fun MutableState<Int>.writeInt5(value: Int) { this.value = value }
private fun MutableState<String?>.readString6(): String? = this.value
private fun MutableState<Double?>.readDouble2(): Double? = this.value
private fun MutableState<Double?>.readDouble3(): Double? = this.value
private fun MutableState<Pair<Double, Double>?>.readPair(): Pair<Double, Double>? = this.value
private fun MutableState<ArMiniMapStyle.CourseTrack?>.readCourseTrack(): ArMiniMapStyle.CourseTrack? = this.value
private fun MutableState<Double?>.readDouble4(): Double? = this.value
private fun MutableState<String?>.readString7(): String? = this.value
private fun MutableState<Double?>.readDouble5(): Double? = this.value
private fun MutableState<String?>.readString8(): String? = this.value
private fun MutableState<Double?>.readDouble6(): Double? = this.value
private fun MutableState<Double?>.readDouble7(): Double? = this.value
private fun MutableState<String?>.readString9(): String? = this.value
private fun MutableState<Int>.readInt6(): Int = this.value
private fun MutableState<Int>.writeInt6(value: Int) { this.value = value }
private fun MutableState<Long>.readLong(): Long = this.value
private fun MutableState<Long>.writeLong(value: Long) { this.value = value }
private fun MutableFloatState.readFloat(): Float = this.floatValue
private fun MutableState<Int>.readInt7(): Int = this.value
private fun MutableState<Int>.writeInt7(value: Int) { this.value = value }
private fun MutableState<Int>.readInt8(): Int = this.value
private fun MutableState<Int>.writeInt8(value: Int) { this.value = value }
private fun MutableState<Int>.readInt9(): Int = this.value
private fun MutableState<Int>.writeInt9(value: Int) { this.value = value }
private fun MutableState<Boolean>.readBoolean5(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean5(value: Boolean) { this.value = value }
private fun MutableState<Int>.readInt10(): Int = this.value
private fun MutableState<Int>.writeInt10(value: Int) { this.value = value }
private fun MutableState<Int>.readInt11(): Int = this.value
private fun MutableState<Int>.writeInt11(value: Int) { this.value = value }
private fun MutableFloatState.readFloat1(): Float = this.floatValue
private fun MutableState<Long>.readLong1(): Long = this.value
private fun MutableState<Long>.writeLong1(value: Long) { this.value = value }
private fun MutableState<FirstPersonLegs.Placement>.readPlacement(): FirstPersonLegs.Placement = this.value
private fun MutableState<Boolean>.readBoolean6(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean6(value: Boolean) { this.value = value }
private fun MutableState<Double>.readDouble8(): Double = this.value
private fun MutableState<Double>.writeDouble(value: Double) { this.value = value }
private fun MutableState<Double>.readDouble9(): Double = this.value
private fun MutableState<Double>.writeDouble1(value: Double) { this.value = value }
private fun MutableState<Long>.readLong2(): Long = this.value
private fun MutableState<Long>.writeLong2(value: Long) { this.value = value }
private fun MutableState<Boolean>.readBoolean7(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean7(value: Boolean) { this.value = value }
private fun MutableState<Long>.readLong3(): Long = this.value
private fun MutableState<Long>.writeLong3(value: Long) { this.value = value }
private fun MutableState<Boolean>.readBoolean8(): Boolean = this.value
private fun MutableState<Boolean>.writeBoolean8(value: Boolean) { this.value = value }
private fun MutableState<Long>.readLong4(): Long = this.value
private fun MutableState<Long>.writeLong4(value: Long) { this.value = value }

/** Brief haptic tick; failures are ignored. */
private fun vibrateShort(context: Context) {
    runCatching {
        // API 31 and above reach the vibrator through VibratorManager. Older levels use the
        // deprecated VIBRATOR_SERVICE.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // A missing vibrator is a no-op, and any exception is swallowed by runCatching. For
        // example, the tick is 70 ms at the device's default strength.
        vibrator?.vibrate(VibrationEffect.createOneShot(70, VibrationEffect.DEFAULT_AMPLITUDE))
    }
}

/**
 * True while id is still in wanted; removeMarker takes it out of that list.
 */
private fun stillWanted(wanted: SnapshotStateList<String>, id: String): Boolean {
    return wanted.contains(id)
}

private fun removeMarker(
    tracking: ArMarkerTracking,
    runtime: ArOcclusionRuntime,
    wanted: SnapshotStateList<String>,
    nodes: SnapshotStateList<Node>,
    anchors: SnapshotStateList<Anchor>,
    placedCount: MutableState<Int>,
    liveTerrain: MutableState<Int>,
    liveWgs84: MutableState<Int>,
    id: String,
) {
    // Each lookup removes the id's entry as it goes, so a second call for the same id finds
    // nothing and changes no counter. Node and anchor cleanup sit in runCatching so a failure
    // there does not skip the rest.
    runCatching { tracking.nodeById.remove(id)?.let { nodes.remove(it) } }
    tracking.modelById.remove(id)
    tracking.variantById.remove(id)
    // The anchor leaves the scene list before detach(), and is detached only if this id had one.
    runCatching { tracking.anchorById.remove(id)?.let { anchors.remove(it); it.detach() } }
    runtime.visibleById.remove(id)
    // release() returns a negative slot when the id held none; hysteresis is forgotten only for a
    // real slot.
    val slot = runtime.slots.release(id)
    if (slot >= 0) runtime.hysteresis.forget(slot)
    val wasWanted = wanted.remove(id)
    // The kind entry marks a placed marker, so placedCount drops only for ids that were placed,
    // and never below zero.
    val kind = tracking.kindById.remove(id)
    if (kind != null) placedCount.writeInt1((placedCount.readInt1() - 1).coerceAtLeast(0))
    // Live terrain and wgs84 counts drop only if the id was still wanted. Other kinds change
    // placedCount alone.
    if (wasWanted) {
        when (kind) {
            "terrain" -> liveTerrain.writeInt2((liveTerrain.readInt2() - 1).coerceAtLeast(0))
            "wgs84" -> liveWgs84.writeInt3((liveWgs84.readInt3() - 1).coerceAtLeast(0))
        }
    }
}

private fun animateMarkers(tracking: ArMarkerTracking, t: Double) {
    // With no models there is nothing to move, so the animation curves are not evaluated.
    if (tracking.modelById.isEmpty()) return
    // One yaw and one bob value for time t are shared, so all animated markers spin and bob in
    // step.
    val yawDeg = MarkerAnimation.spinDegrees(t).toFloat()
    val bobY = MarkerAnimation.bobMeters(t).toFloat()
    for ((id, model) in tracking.modelById) {
        val variant = tracking.variantById[id]
        // Models with no recorded variant, or a variant that is not animated, keep their current
        // transform.
        if (variant == null || !MarkerAnimation.isAnimatedVariant(variant)) continue
        // Rotation and position are set outright each frame rather than added to, so repeated
        // calls do not drift. X and Z of the position are reset to zero.
        model.rotation = Float3(0f, yawDeg, 0f)
        model.position = Float3(0f, bobY, 0f)
    }
}
