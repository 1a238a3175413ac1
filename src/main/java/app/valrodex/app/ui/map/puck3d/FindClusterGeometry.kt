package app.valrodex.app.ui.map.puck3d

import app.valrodex.app.ui.map.FindCluster

/**
 * Pure geometry for the clustered find disc, with no Android types: per-count
 * size, colour and label, and the count digits as filled quads in the same
 * ring-local units as the disc, packed together into one interleaved buffer.
 */
object FindClusterGeometry {

    /** Five rows × three columns per glyph, top row first; bit `2-col` is the
     *  column. Drawn from `'0'`–`'9'`; unrecognised characters (the `+` of an
     *  overflowing label) draw as blanks. */
    private val DIGITS: Map<Char, IntArray> = mapOf(
        '0' to intArrayOf(0b111, 0b101, 0b101, 0b101, 0b111),
        '1' to intArrayOf(0b010, 0b110, 0b010, 0b010, 0b111),
        '2' to intArrayOf(0b111, 0b001, 0b111, 0b100, 0b111),
        '3' to intArrayOf(0b111, 0b001, 0b111, 0b001, 0b111),
        '4' to intArrayOf(0b101, 0b101, 0b111, 0b001, 0b001),
        '5' to intArrayOf(0b111, 0b100, 0b111, 0b001, 0b111),
        '6' to intArrayOf(0b111, 0b100, 0b111, 0b101, 0b111),
        '7' to intArrayOf(0b111, 0b001, 0b001, 0b001, 0b001),
        '8' to intArrayOf(0b111, 0b101, 0b111, 0b101, 0b111),
        '9' to intArrayOf(0b111, 0b101, 0b111, 0b001, 0b111),
    )

    /** Vertex stride: `x, y, r, g, b, slot, strokeFraction` — the slot is the
     *  cluster's index; digit quads carry a stroke fraction of 0. */
    const val STRIDE = 7

    /** Digit cell metrics in ring units. Each glyph is 3 columns × 5 rows of
     *  [DIGIT_BLOCK] cells, glyphs [DIGIT_GAP] apart; each lit cell is a square
     *  inset on every side by [DIGIT_BLOCK_GAP] of the cell size. */
    const val DIGIT_COLS: Int = 3
    const val DIGIT_ROWS: Int = 5
    const val DIGIT_BLOCK: Double = 0.16
    const val DIGIT_GAP: Double = 0.16
    const val DIGIT_BLOCK_GAP: Double = 0.14

    // ── size & colour bands by count ──────────────────────
    const val MEDIUM_FROM = 5
    const val LARGE_FROM = 10
    const val RADIUS_SINGLE_PX = 11.0
    const val RADIUS_SMALL_PX = 15.0
    const val RADIUS_MEDIUM_PX = 19.0
    const val RADIUS_LARGE_PX = 23.0
    /** Radius for a count; `1` and below is the single-find disc. */
    fun radiusPx(count: Int): Double = when {
        count <= 1 -> RADIUS_SINGLE_PX
        // LARGE is tested before MEDIUM so counts of 10 and up take the largest band.
        count >= LARGE_FROM -> RADIUS_LARGE_PX
        count >= MEDIUM_FROM -> RADIUS_MEDIUM_PX
        else -> RADIUS_SMALL_PX
    }

    /**
     * The rim as a fraction of the disc radius: an absolute [STROKE_WIDTH_PX]
     * over the band's [radiusPx], capped at 0.35 so it can never engulf the fill.
     */
    const val STROKE_WIDTH_PX = 2.5
    fun strokeFraction(count: Int): Double =
        (STROKE_WIDTH_PX / radiusPx(count)).coerceAtMost(0.35)

    const val COLOR_SMALL = "#2A9D8F"   // teal
    const val COLOR_MEDIUM = "#E9C46A"   // amber
    const val COLOR_LARGE = "#264653"    // navy
    const val COLOR_STROKE = "#FFFFFF"

    const val INK_ON_LIGHT = "#14201C"   // dark digits on the lighter bands
    const val INK_ON_DARK = "#FFF3C4"    // light digits on the navy band

    /** The fill for a disc, by count band. */
    fun fillHex(count: Int): String =
        if (count >= LARGE_FROM) COLOR_LARGE
        else if (count >= MEDIUM_FROM) COLOR_MEDIUM
        else COLOR_SMALL

    /** The digit ink painted onto a disc: light on the dark band, dark otherwise. */
    fun inkHex(count: Int): String = if (count >= LARGE_FROM) INK_ON_DARK else INK_ON_LIGHT

    /** The largest count shown as digits. */
    const val MAX_LABEL = 99

    /** The rendered text for a count: the count up to [MAX_LABEL], then
     *  `"99+"`. Empty for a singleton. */
    fun label(count: Int): String = when {
        count <= 1 -> ""
        // From 100 on the label is "99+". Its '+' has no glyph, so it draws and counts no blocks
        // but still takes up width.
        count > MAX_LABEL -> "$MAX_LABEL+"
        else -> "$count"
    }

    /** The glyph rows for [ch]; blank rows for characters without a glyph. */
    fun digitRows(ch: Char): IntArray = DIGITS[ch] ?: IntArray(DIGIT_ROWS)

    /** Whether [label]'s half-width and half-height both stay within 0.8 ring units. */
    fun labelFitsInCircle(label: String): Boolean =
        labelWidth(label) / 2.0 <= 0.8 && digitHeight() / 2.0 <= 0.8

    /** The width of [label]'s digit run in ring units. */
    fun labelWidth(label: String): Double = label.length * DIGIT_COLS * DIGIT_BLOCK +
        (label.length - 1) * DIGIT_GAP

    /** Number of lit blocks drawn for [label]. */
    fun digitBlockCount(label: String): Int =
        label.sumOf { ch -> digitRows(ch).sumOf { r -> (r and 7).countOneBits() } }

    /** Total digit blocks for all [clusters]' labels. */
    fun digitBlockCount(clusters: List<FindCluster>): Int =
        clusters.sumOf { digitBlockCount(label(it.count)) }

    /** Height of a glyph in ring units. */
    fun digitHeight(): Double = DIGIT_ROWS * DIGIT_BLOCK

    /**
     * Packs every cluster as triangles: first one quad per disc, then the lit
     * digit blocks of every label, centred on their disc and tagged with its slot.
     */
    fun buildVertexData(clusters: List<FindCluster>): VertexData {
        // Six vertices per quad: two triangles, no index buffer. A count of 1 or less has an empty
        // label and adds only its disc.
        val discVertices = clusters.size * 6
        val digitVertices = digitBlockCount(clusters) * 6
        // Sized exactly from the counts above. digitBlockCount must light the same bits the loop
        // below tests, or emitQuad runs past the end or leaves trailing zero vertices.
        val data = FloatArray((discVertices + digitVertices) * STRIDE)
        var base = 0

        clusters.forEachIndexed { index, cluster ->
            val rgb = FindMarkerGeometry.hexToRgb(fillHex(cluster.count))
            val widthFraction = strokeFraction(cluster.count).toFloat()
            /** Quad corners at ±1 as two triangles. */
            val corners = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, -1f, 1f, 1f, -1f, 1f)
            repeat(6) { vertex ->
                val o = base + vertex * STRIDE
                data[o] = corners[vertex * 2]
                data[o + 1] = corners[vertex * 2 + 1]
                data[o + 2] = rgb[0].toFloat()
                data[o + 3] = rgb[1].toFloat()
                data[o + 4] = rgb[2].toFloat()
                // The slot travels as a float; whole numbers stay exact up to 2^24 clusters.
                data[o + 5] = index.toFloat()
                data[o + 6] = widthFraction
            }
            base += 6 * STRIDE
        }

        // A second pass, so every disc quad precedes every digit quad, matching the split
        // VertexData reports.
        for ((index, cluster) in clusters.withIndex()) {
            val label = label(cluster.count)
            val rgb = FindMarkerGeometry.hexToRgb(inkHex(cluster.count))
            // Inset per side is 0.16 × 0.14 = 0.0224, leaving a lit square of 0.1152.
            val pad = DIGIT_BLOCK * DIGIT_BLOCK_GAP
            val blockSize = DIGIT_BLOCK - 2 * pad
            // Same formula as labelWidth. For "42" it is 2·3·0.16 + 0.16 = 1.12, so originX =
            // −0.56; for "99+" it is 1.76, wider than labelFitsInCircle allows.
            val width = label.length * DIGIT_COLS * DIGIT_BLOCK + (label.length - 1) * DIGIT_GAP
            val originX = -width / 2.0
            // originY is the glyph's top edge, 0.4. Row r's cell spans from originY − (r+1)·0.16
            // up to originY − r·0.16, so rows run downward.
            val originY = digitHeight() / 2.0

            label.forEachIndexed { gi, ch ->
                val rows = digitRows(ch)
                val x0 = originX + gi * (DIGIT_COLS * DIGIT_BLOCK + DIGIT_GAP)
                for (row in 0 until DIGIT_ROWS) {
                    for (col in 0 until DIGIT_COLS) {
                        val bit = DIGIT_COLS - 1 - col
                        // Infix `and` binds tighter than `!=`, so this tests the masked bit; bit 2
                        // is the leftmost column.
                        if ((rows[row] shr bit) and 1 != 1) continue
                        base = emitQuad(
                            data,
                            base,
                            x0 + col * DIGIT_BLOCK + pad,
                            originY - (row + 1) * DIGIT_BLOCK + pad,
                            blockSize,
                            rgb,
                            index,
                        )
                    }
                }
            }
        }
        return VertexData(data, discVertices, digitVertices)
    }

    /** Writes a square of [side] with its lower-left corner at ([x0], [y0]) as two
     *  triangles with a stroke fraction of 0; returns the next free offset. */
    private fun emitQuad(
        out: FloatArray,
        offsetIn: Int,
        x0: Double,
        y0: Double,
        side: Double,
        rgb: DoubleArray,
        slot: Int,
    ): Int {
        var offset = offsetIn
        val x1 = x0 + side
        val y1 = y0 + side
        val corners = doubleArrayOf(x0, y0, x1, y0, x0, y1, x1, y0, x1, y1, x0, y1)
        repeat(6) { vertex ->
            out[offset] = corners[vertex * 2].toFloat()
            out[offset + 1] = corners[vertex * 2 + 1].toFloat()
            out[offset + 2] = rgb[0].toFloat()
            out[offset + 3] = rgb[1].toFloat()
            out[offset + 4] = rgb[2].toFloat()
            out[offset + 5] = slot.toFloat()
            out[offset + 6] = 0f
            offset += STRIDE
        }
        return offset
    }

    /**
     * The packer's output: one interleaved buffer and the vertex split — disc
     * vertices first, then digit vertices.
     */
    data class VertexData(val data: FloatArray, val discVertices: Int, val digitVertices: Int) {
        val totalVertices: Int get() = discVertices + digitVertices
    }
}
