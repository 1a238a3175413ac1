package app.valrodex.app.ui.character

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Camera framing for the character's head-and-shoulders bust preview, and the
 * geometry used to check what that framing keeps on screen.
 */
object CharacterBustFraming {

    /** Height of the camera target (the head). */
    const val TARGET_Y = 2.1

    /** Orbit longitude, degrees. */
    const val THETA_DEG = 22.0

    /** Orbit radius of the bust. */
    const val DISTANCE = 4.1

    /** Orbit polar angle, degrees (90° = level). */
    const val PHI_DEG = 80.0

    /**
     * circleFraction treats this as the vertical field of view.
     */
    const val FIELD_OF_VIEW_DEG = 30.0

    /** Smallest allowed orbit radius. */
    const val MIN_DISTANCE = 3.8

    /** Largest allowed orbit radius. */
    const val MAX_DISTANCE = 4.6

    /** Model-space reference points of the base body. */
    const val MODEL_FEET_Y = 0.0
    const val MODEL_WAIST_Y = 1.0
    const val MODEL_SHOULDER_Y = 1.9
    const val MODEL_SHOULDER_HALF_WIDTH = 0.8
    const val MODEL_HEAD_TOP_Y = 2.7

    /** Top of the tallest headwear. */
    const val TALLEST_HEADWEAR_TOP_Y = 2.99

    /**
     * The mount options for the bust preview as a JSON object, built by hand: camera
     * orbit, target, field of view and orbit radius limits, emotes and auto-rotate off,
     * plus the rim colour when one is given.
     */
    fun mountOptionsJson(rimColor: String? = null): String {
        // Numbers go through fmt, so the orbit reads "22deg 80deg 4.1m" and whole values carry no
        // ".0".
        val b = StringBuilder("{")
        b.append("\"cameraOrbit\":\"").append(fmt(THETA_DEG)).append("deg ")
            .append(fmt(PHI_DEG)).append("deg ").append(fmt(DISTANCE)).append("m\",")
        b.append("\"cameraTarget\":\"0m ").append(fmt(TARGET_Y)).append("m 0m\",")
        b.append("\"fieldOfView\":\"").append(fmt(FIELD_OF_VIEW_DEG)).append("deg\",")
        b.append("\"minCameraOrbit\":\"auto auto ").append(fmt(MIN_DISTANCE)).append("m\",")
        b.append("\"maxCameraOrbit\":\"auto auto ").append(fmt(MAX_DISTANCE)).append("m\",")
        b.append("\"emotes\":false,\"autoRotate\":false")
        if (rimColor != null) b.append(",\"rimColor\":\"").append(rimColor).append("\"")
        b.append("}")
        return b.toString()
    }

    /**
     * The script statement that seeds `window.__VALRODEX_PREVIEW__` with
     * [mountOptionsJson] before the preview mounts.
     */
    fun mountOptionsJs(rimColor: String? = null): String =
        "window.__VALRODEX_PREVIEW__ = ${mountOptionsJson(rimColor)};"

    /**
     * The camera position this framing places the viewer at: `distance` along
     * θ=[thetaDeg] (0 = +Z front, + = +X) at polar [phiDeg] from the target `(0, targetY, 0)`.
     */
    fun cameraPosition(
        distance: Double = DISTANCE,
        targetY: Double = TARGET_Y,
        thetaDeg: Double = THETA_DEG,
        phiDeg: Double = PHI_DEG,
    ): DoubleArray {
        val theta = thetaDeg * PI / 180.0
        val phi = phiDeg * PI / 180.0
        // With the defaults this gives about (1.51, 2.81, 3.74).
        return doubleArrayOf(
            distance * sin(phi) * sin(theta),
            targetY + distance * cos(phi),
            distance * sin(phi) * cos(theta),
        )
    }

    /**
     * How far the point `(x, y, z)` lies from the view centre, as a fraction of the
     * viewport's vertical half-extent, for the bust camera. 1.0 = on the crop edge;
     * > 1.0 = off screen.
     */
    fun circleFraction(
        y: Double,
        x: Double = 0.0,
        z: Double = 0.0,
        distance: Double = DISTANCE,
        targetY: Double = TARGET_Y,
        fovDeg: Double = FIELD_OF_VIEW_DEG,
    ): Double {
        // The eye always uses the default orbit angles; only distance and target height vary.
        val eye = cameraPosition(distance, targetY)
        val forward = normalize(doubleArrayOf(-eye[0], targetY - eye[1], -eye[2]))
        // With phi at 80° and a nonzero distance, forward is never vertical, so this cross product
        // is never zero length.
        val right = normalize(cross(forward, doubleArrayOf(0.0, 1.0, 0.0)))
        val up = cross(right, forward)
        val toR = doubleArrayOf(x - eye[0], y - eye[1], z - eye[2])
        val depth = dot(toR, forward)
        val horizontal = abs(dot(toR, right))
        val vertical = abs(dot(toR, up))
        // tan(15°) ≈ 0.268, so at depth 4.1 the half-extent is about 1.10. A point behind the
        // camera gives a negative depth and a negative result.
        val verticalHalf = depth * tan(PI * fovDeg / 360.0) // fov treated as vertical
        // Horizontal offset is measured on the same vertical scale, which makes the crop a circle.
        return sqrt(horizontal * horizontal + vertical * vertical) / verticalHalf
    }

    private fun dot(a: DoubleArray, b: DoubleArray): Double = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    private fun cross(a: DoubleArray, b: DoubleArray): DoubleArray = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1],
        a[2] * b[0] - a[0] * b[2],
        a[0] * b[1] - a[1] * b[0],
    )

    private fun normalize(v: DoubleArray): DoubleArray {
        val len = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        // A zero-length vector yields NaN components.
        return doubleArrayOf(v[0] / len, v[1] / len, v[2] / len)
    }

    /**
     * 22.0 becomes "22", while 4.1 stays "4.1".
     */
    private fun fmt(d: Double): String = if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
}
