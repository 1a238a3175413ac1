// Stand-in for ARCore (a device): a rigid pose, a translation plus a unit rotation quaternion
// (x, y, z, w), with real math for composing, rotating and writing a column-major 4x4 matrix.
package com.google.ar.core

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)

    val translation: FloatArray get() = t.copyOf()

    fun getTranslation(dest: FloatArray, offset: Int) {
        t.copyInto(dest, offset)
    }

    /** This pose applied after [rhs]: rhs's translation is rotated into this frame. */
    fun compose(rhs: Pose): Pose {
        val moved = rotate(rhs.t)
        val (x1, y1, z1, w1) = q.toList()
        val (x2, y2, z2, w2) = rhs.q.toList()
        return Pose(
            floatArrayOf(t[0] + moved[0], t[1] + moved[1], t[2] + moved[2]),
            floatArrayOf(
                w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2,
                w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
                w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2,
                w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2,
            ),
        )
    }

    fun toMatrix(dest: FloatArray, offset: Int) {
        val (x, y, z, w) = q.toList()
        val m = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y), 0f,
            2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x), 0f,
            2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y), 0f,
            t[0], t[1], t[2], 1f,
        )
        m.copyInto(dest, offset)
    }

    /** v + 2w(u × v) + 2u × (u × v), with u the vector part of the quaternion. */
    private fun rotate(v: FloatArray): FloatArray {
        val (x, y, z, w) = q.toList()
        val cx = y * v[2] - z * v[1]
        val cy = z * v[0] - x * v[2]
        val cz = x * v[1] - y * v[0]
        return floatArrayOf(
            v[0] + 2 * (w * cx + y * cz - z * cy),
            v[1] + 2 * (w * cy + z * cx - x * cz),
            v[2] + 2 * (w * cz + x * cy - y * cx),
        )
    }

    companion object {
        @JvmStatic
        fun makeTranslation(tx: Float, ty: Float, tz: Float): Pose =
            Pose(floatArrayOf(tx, ty, tz), floatArrayOf(0f, 0f, 0f, 1f))
    }
}
