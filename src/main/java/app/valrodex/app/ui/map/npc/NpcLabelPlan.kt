package app.valrodex.app.ui.map.npc

import kotlin.comparisons.compareBy

const val NPC_LABEL_MAX = 3
const val NPC_LABEL_MIN_ZOOM = 14.4

/** Abstand zwischen Modellspitze und Label (px). */
const val NPC_LABEL_GAP_PX = 8.0

/** Aktualisierungsintervall der Labels (ms). */
const val NPC_LABEL_REFRESH_MS = 80L

// Box-Maße in sp; [npcLabelPlan] rechnet sie mit spToPx in px um.
const val NPC_LABEL_BOX_SP = 22.0 // Box-Höhe
const val NPC_LABEL_PAD_SP = 14.0  // horizontales Padding
const val NPC_LABEL_CHAR_SP = 6.4  // ~Breite pro Zeichen

/**
 * Wählt die Bot-Labels, die gezeichnet werden.
 *
 * - Zoom < [NPC_LABEL_MIN_ZOOM] → leer (Labels nur in der Nahansicht).
 * - [viewportWidthPx]/[viewportHeightPx] ≤ 0 (ungemessen) → leer.
 * - [spToPx] ≤ 0 (Dichte unbekannt) → leer statt falscher Pixel.
 * - Kandidaten nach [NpcLabelInput.distanceMeters], dann nach Code sortiert; höchstens [max] Labels,
 *   nur sichtbare und ohne Überlappung.
 * - [project] liefert die Bildschirmposition (x, y) oder null.
 */
fun npcLabelPlan(
    bots: List<NpcLabelInput>,
    zoom: Double,
    pitchDeg: Double,
    viewportWidthPx: Double,
    viewportHeightPx: Double,
    spToPx: Double,
    project: NpcProjector,
    max: Int = NPC_LABEL_MAX,
): List<NpcLabelDraw> {
    // Each guard returns an empty list, so callers never receive labels computed from an unusable
    // zoom, size or density.
    if (zoom < NPC_LABEL_MIN_ZOOM) return emptyList()
    if (max <= 0 || bots.isEmpty()) return emptyList()
    if (viewportWidthPx <= 0.0 || viewportHeightPx <= 0.0) return emptyList()
    if (spToPx <= 0.0) return emptyList()

    val boxH = NPC_LABEL_BOX_SP * spToPx
    val pad = NPC_LABEL_PAD_SP * spToPx
    val charW = NPC_LABEL_CHAR_SP * spToPx
    // Missing distances sort last, and ties are broken by code, so the same input always gives the
    // same order.
    val sortedCandidates = bots
        .filter { it.code.isNotBlank() && !it.lat.isInfinite() && !it.lat.isNaN() && !it.lng.isInfinite() && !it.lng.isNaN() }
        .sortedWith(
            compareBy<NpcLabelInput> { it.distanceMeters ?: Int.MAX_VALUE }
                .thenBy { it.code },
        )
    val placed = ArrayList<NpcLabelDraw>(max)

    for (c in sortedCandidates) {
        // Placement is greedy: nearer labels win, and a later label that collides is skipped, not
        // moved.
        if (placed.size >= max) break
        val sp = project.project(c.lat, c.lng) ?: continue
        val cx = sp[0]
        val cy = sp[1]
        if (cx.isInfinite() || cx.isNaN() || cy.isInfinite() || cy.isNaN()) continue
        val name = c.name.trim().ifEmpty { c.code }
        // For spToPx 2 and the name "Guide": 28 + 12.8 * 5 = 92 px wide.
        val boxW = pad + charW * name.length
        // Über dem Modell: oberhalb der pitch-abhängigen Modellhöhe.
        val bodyH = npcModelHeightPx(zoom, c.lat, pitchDeg)
        // The label's bottom edge sits 8 px above the model's top. For cy 500, bodyH 60 and boxH
        // 44, top is 388.
        val top = cy - bodyH - 8.0 - boxH
        val left = cx - boxW / 2.0
        // Boxes only partly on screen are kept; only those entirely outside are skipped.
        if (left + boxW < 0.0 || left > viewportWidthPx) continue
        if (top + boxH < 0.0 || top > viewportHeightPx) continue
        val draw = NpcLabelDraw(c.code, name, left, top, boxW, boxH)
        // Labels, die ein bereits platziertes (mit 4 px Abstand) überlappen, entfallen.
        if (placed.any { it.overlaps(draw, 4.0) }) continue
        placed += draw
    }
    return placed
}
