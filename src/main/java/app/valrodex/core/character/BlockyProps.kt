/*
 * Supplies static box geometry for dressing a blocky character: a style id maps to one or more
 * PropGroups, each tying a piece name (head, torso, leg-left, leg-right, arm-left, arm-right) and
 * a kind (top, bottom, hair, hat, acc, shoe, sole, hand) to a list of PropBoxes. kits resolves
 * style ids through one when, with head and torso wrapping boxes for the two most common pieces.
 * shoeKits returns fixed leg groups, and handKits returns arm groups that change with a glove
 * flag. Every box goes through box, which fills in a zone, hide tag and color override when they
 * are not given. meshCenter gives a per-piece offset keyed by the same piece names, and the object
 * has no var fields, so its calls can come in any order.
 */
package app.valrodex.core.character

/**
 * Per-piece kits of satellite boxes (hats, hairstyles, top/bottom details,
 * shoes, gloves, accessories), authored in body (grid) space.
 */
object BlockyProps {
    /** Per-piece mesh center offsets from the body-grid pivot (body units). */
    val meshCenter: Map<String, FloatArray> = mapOf(
        "head" to floatArrayOf(0f, 4f, 0f),
        "torso" to floatArrayOf(0f, 0.75f, 0f),
        "leg-left" to floatArrayOf(0f, -0.5f, 0f),
        "leg-right" to floatArrayOf(0f, -0.5f, 0f),
        "arm-left" to floatArrayOf(0.2f, -0.45f, 0f),
        "arm-right" to floatArrayOf(-0.2f, -0.45f, 0f),
        "hand-left" to floatArrayOf(0.2f, -0.45f, 0f),
        "hand-right" to floatArrayOf(-0.2f, -0.45f, 0f),
        "character-a" to floatArrayOf(0f, -0.5f, 0f),
    )

    /**
     * Passes its nine arguments straight to PropBox in order, so a call with six numbers gets zone
     * "crown", no hide tag and no color override. Kits set zone = "hang" on the side, back, tie
     * and bun pieces of hair, hide = "crown" on the headphone band pieces and the bow, and color
     * names such as topDark, hatDark or accDark on darker trim boxes. It is internal rather than
     * private because the vehicles file calls it through its own private wrapper.
     */
    internal fun box(
        cx: Float, cy: Float, cz: Float, sx: Float, sy: Float, sz: Float,
        zone: String = "crown", hide: String? = null, color: String? = null,
    ) = PropBox(cx, cy, cz, sx, sy, sz, zone, hide, color)

    /**
     * Any id not listed returns an empty list instead of throwing, so callers get no groups and no
     * error. In every branch the kind string equals the id's prefix (top, bottom, hair, hat, acc).
     * Most branches yield one group through head or torso. bottom_wide and bottom_cargo return a
     * leg-left and a leg-right group whose boxes mirror on x (0.18 / -0.18 and 0.22 / -0.22), and
     * acc_lantern attaches only to arm-right. Head-group positions span a far larger range (x to
     * ±4.5, y from 2.5 to 9.12) than torso and leg groups (about ±1.3), so coordinates cannot be
     * copied between pieces.
     */
    fun kits(id: String): List<PropGroup> = when (id) {
        // ── top / bottom ────────────────────────────────────────────────────
        "top_hoodie" -> torso("top",
            box(0f, 1.0f, -0.44f, 1.075f, 0.2444f, 0.5667f), // hood
            box(0f, 0.84f, -0.5f, 1.02f, 0.09f, 0.46f, color = "topDark"), // neck trim
            box(0f, 0.36f, 0f, 1.1f, 0.07f, 1.14f, color = "topDark")) // straight hem band
        "top_sweater" -> torso("top",
            box(0f, 0.71f, 0f, 1.14f, 0.91f, 1.18f), // comfy oversize fit
            box(0f, 0.36f, 0f, 1.1f, 0.07f, 1.14f, color = "topDark"),
            box(0f, 1.26f, -0.21f, 0.9f, 0.31f, 0.30f),
            box(0.28f, 1.24f, -0.175f, 0.125f, 0.29f, 0.4167f),
            box(-0.28f, 1.24f, -0.175f, 0.125f, 0.29f, 0.4167f))
        "top_coat" -> torso("top",
            box(0f, 0.18f, 0.04f, 1.18f, 0.58f, 1.22f), // long coat
            box(0f, -0.05f, 0.04f, 1.2f, 0.12f, 1.24f, color = "topDark"),
            box(0f, 1.0f, -0.2f, 0.86f, 0.10f, 0.34f, color = "topDark"))
        "top_jacket" -> torso("top",
            box(0f, 1.02f, 0.28f, 0.85f, 0.22f, 0.22f), // collar
            box(0f, 1.12f, 0.28f, 0.87f, 0.06f, 0.24f, color = "topDark"))
        "top_overalls" -> torso("top",
            box(-0.18f, 0.98f, 0.3f, 0.12f, 0.30f, 0.1f, color = "topDark"),
            box(0.18f, 0.98f, 0.3f, 0.12f, 0.30f, 0.1f, color = "topDark"),
            box(0f, 0.42f, 0.02f, 1.08f, 0.22f, 1.10f, color = "topDark"))
        "bottom_skirt" -> torso("bottom",
            box(0f, 0.35f, 0f, 1.3125f, 0.1111f, 1.256f), // flare top
            box(0f, 0.23f, 0f, 1.425f, 0.1556f, 1.3667f),
            box(0f, 0.10f, 0f, 1.525f, 0.1333f, 1.4667f, color = "bottomDark")) // darker raw hem
        "bottom_wide" -> listOf(
            PropGroup("leg-left", "bottom", listOf(
                box(0.18f, -0.44f, 0f, 0.45f, 0.88f, 1.05f),
                box(0.18f, -0.80f, 0f, 0.47f, 0.12f, 1.07f, color = "bottomDark"))),
            PropGroup("leg-right", "bottom", listOf(
                box(-0.18f, -0.44f, 0f, 0.45f, 0.88f, 1.05f),
                box(-0.18f, -0.80f, 0f, 0.47f, 0.12f, 1.07f, color = "bottomDark"))),
        )
        "bottom_cargo" -> listOf(
            PropGroup("leg-left", "bottom", listOf(
                box(0.22f, -0.35f, 0f, 0.28f, 0.28f, 0.7f), // thigh pockets
                box(0.22f, -0.80f, 0f, 0.30f, 0.12f, 0.72f, color = "bottomDark"))),
            PropGroup("leg-right", "bottom", listOf(
                box(-0.22f, -0.35f, 0f, 0.28f, 0.28f, 0.7f),
                box(-0.22f, -0.80f, 0f, 0.30f, 0.12f, 0.72f, color = "bottomDark"))),
        )
        // ── hair ────────────────────────────────────────────────────────────
        "hair_short" -> head("hair", box(0f, 7.75f, 0.12f, 1.06f, 0.22f, 1.06f)) // cap
        "hair_bob" -> head("hair",
            box(0f, 7.65f, 0.1f, 1.04f, 0.22f, 1.04f),
            box(-4.35f, 4.3f, 0.2f, 0.28f, 0.72f, 0.72f, zone = "hang"), // side wisps
            box(4.35f, 4.3f, 0.2f, 0.28f, 0.72f, 0.72f, zone = "hang"),
            box(0f, 4.1f, -4.45f, 0.90f, 0.78f, 0.32f, zone = "hang"))
        "hair_long" -> head("hair",
            box(0f, 7.72f, 0.05f, 1.04f, 0.20f, 1.04f),
            box(-4.5f, 4.48f, 0.1f, 0.32f, 0.92f, 0.75f, zone = "hang"), // side curtains
            box(4.5f, 4.48f, 0.1f, 0.32f, 0.92f, 0.75f, zone = "hang"),
            box(0f, 3.6f, -4.55f, 0.95f, 0.90f, 0.34f, zone = "hang"))
        "hair_ponytail" -> head("hair",
            box(0f, 7.64f, 0.05f, 1.0f, 0.20f, 1.0f),
            box(0f, 6.45f, -4.5f, 0.42f, 0.42f, 0.42f, zone = "hang"), // tie ball
            box(0f, 4.7f, -5.4f, 0.30f, 0.60f, 0.30f, zone = "hang"),
            box(0f, 2.5f, -5.75f, 0.22f, 0.48f, 0.22f, zone = "hang"))
        "hair_curly" -> head("hair",
            box(0f, 8.05f, 0.25f, 0.36f, 0.36f, 0.36f),
            box(-2.45f, 7.6f, 1.7f, 0.36f, 0.36f, 0.36f),
            box(2.45f, 7.6f, 1.7f, 0.36f, 0.36f, 0.36f),
            box(-2.2f, 7.55f, -1.9f, 0.34f, 0.34f, 0.34f),
            box(2.2f, 7.55f, -1.9f, 0.34f, 0.34f, 0.34f))
        "hair_mohawk" -> head("hair",
            box(0f, 9.12f, 0.1f, 0.2f, 0.34f, 0.78f, zone = "crown"), // spike runs front-back
            box(0f, 8.05f, 0.1f, 0.24f, 0.24f, 0.84f))
        "hair_bun" -> head("hair",
            box(0f, 7.7f, 0.05f, 1.02f, 0.20f, 1.02f),
            box(0f, 8.3f, -4.6f, 0.34f, 0.34f, 0.34f, zone = "hang"))
        // ── hats ────────────────────────────────────────────────────────────
        "hat_cap" -> head("hat",
            box(0f, 8.2f, -0.25f, 1.14f, 0.44f, 1.14f), // dome, back shifted
            box(0f, 6.5f, -0.1f, 1.18f, 0.12f, 1.16f, color = "hatDark"),
            box(0f, 6.72f, 2.65f, 1.18f, 0.10f, 0.52f)) // brim
        "hat_beanie" -> head("hat",
            box(0f, 8.45f, 0f, 1.2f, 0.58f, 1.2f), // dome
            box(0f, 7.2f, 0f, 1.24f, 0.16f, 1.24f), // rib band
            box(0f, 6.5f, 0f, 1.3f, 0.14f, 1.3f, color = "hatDark"))
        "hat_cowboy" -> head("hat",
            box(0f, 8.55f, 0f, 0.88f, 0.58f, 0.98f), // crown
            box(0f, 6.4f, 0f, 0.94f, 0.14f, 1.04f, color = "hatDark"), // brim underneath
            box(0f, 6.68f, 0f, 1.72f, 0.08f, 1.58f))
        "hat_bucket" -> head("hat",
            box(0f, 8.05f, 0f, 1.1f, 0.40f, 1.1f),
            box(0f, 6.55f, 0f, 1.18f, 0.12f, 1.18f, color = "hatDark"),
            box(0f, 6.82f, 0f, 1.48f, 0.10f, 1.48f))
        "hat_brim" -> head("hat",
            box(0f, 6.55f, 0.15f, 1.12f, 0.12f, 1.12f), // flat cap, no dome
            box(0f, 6.05f, 0.15f, 1.16f, 0.10f, 1.16f, color = "hatDark"),
            box(0f, 6.3f, 3.25f, 1.24f, 0.10f, 0.66f)) // big front brim
        "hat_beret" -> head("hat",
            box(0.85f, 8.4f, 0.15f, 1.28f, 0.18f, 1.28f), // tilted rim puff
            box(0.85f, 8.2f, 0.15f, 1.30f, 0.08f, 1.30f, color = "hatDark"))
        // ── acc ─────────────────────────────────────────────────────────────
        "acc_glasses" -> head("acc",
            box(-4.15f, 3.9f, 0.3f, 0.0625f, 0.0625f, 0.575f),
            box(4.15f, 3.9f, 0.3f, 0.0625f, 0.0625f, 0.575f),
            box(0f, 3.9f, 4.1f, 0.2f, 0.0625f, 0.0625f)) // bridge
        "acc_headphones" -> head("acc",
            box(-4.5f, 4.7f, 0.1f, 0.26f, 0.40f, 0.38f), // ear cups
            box(4.5f, 4.7f, 0.1f, 0.26f, 0.40f, 0.38f),
            box(-4.3f, 7.5f, 0.1f, 0.12f, 0.32f, 0.12f, hide = "crown"),
            box(4.3f, 7.5f, 0.1f, 0.12f, 0.32f, 0.12f, hide = "crown"),
            box(0f, 8.85f, 0.1f, 1.1f, 0.11f, 0.12f, hide = "crown"))
        "acc_scarf" -> torso("acc",
            box(0f, 1.06f, -0.34f, 1.125f, 0.1778f, 0.2333f),
            box(0f, 1.02f, 0.34f, 1.125f, 0.1778f, 0.2333f),
            box(-0.43f, 1.04f, 0f, 0.175f, 0.1778f, 1.0333f),
            box(0.43f, 1.04f, 0f, 0.175f, 0.1778f, 1.0333f),
            box(-0.3f, 0.84f, -0.34f, 0.20f, 0.40f, 0.20f),
            box(-0.31f, 0.61f, -0.35f, 0.225f, 0.1111f, 0.2167f, color = "accDark"))
        "acc_bag" -> torso("acc",
            box(0.26f, 0.55f, 0.4f, 0.375f, 0.444f, 0.433f),
            box(0.26f, 0.68f, 0.4f, 0.39f, 0.15f, 0.45f, color = "accDark"))
        "acc_backpack" -> torso("acc",
            box(0f, 0.8f, -0.47f, 0.7f, 0.611f, 0.667f),
            box(0f, 1.02f, -0.47f, 0.72f, 0.16f, 0.69f, color = "accDark"))
        "acc_lantern" -> listOf(PropGroup("arm-right", "acc", listOf(
            box(-0.3f, -1.15f, 0.1f, 0.8f, 0.364f, 0.8f),
            box(-0.3f, -0.93f, 0.1f, 0.9f, 0.109f, 0.3f),
        )))
        "acc_bow" -> head("acc",
            box(0f, 8.5f, 4.35f, 0.11f, 0.125f, 0.13f, hide = "crown"), // knot
            box(-2.15f, 8.45f, 4.3f, 0.25f, 0.17f, 0.16f, hide = "crown"), // wings
            box(2.15f, 8.45f, 4.3f, 0.25f, 0.17f, 0.16f, hide = "crown"))
        else -> emptyList()
    }

    /** Shoe slab and cuff rim on each leg, plus a separate sole group per leg. */
    fun shoeKits(): List<PropGroup> = listOf(
        PropGroup("leg-left", "shoe", listOf(
            box(0f, -0.92f, 0.06f, 0.85f, 0.10f, 1.2f),
            box(0f, -0.84f, 0.04f, 0.88f, 0.09f, 1.1f, color = "shoeDark"))), // cuff rim
        PropGroup("leg-right", "shoe", listOf(
            box(0f, -0.92f, 0.06f, 0.85f, 0.10f, 1.2f),
            box(0f, -0.84f, 0.04f, 0.88f, 0.09f, 1.1f, color = "shoeDark"))),
        PropGroup("leg-left", "sole", listOf(box(0f, -0.994f, 0.06f, 0.85f, 0.04f, 1.2f))),
        PropGroup("leg-right", "sole", listOf(box(0f, -0.994f, 0.06f, 0.85f, 0.04f, 1.2f))),
    )

    /** One hand slab per arm; gloves make it taller and sit it slightly higher. */
    fun handKits(gloves: Boolean): List<PropGroup> {
        // Gloves add 0.04 to the slab height, from 0.18 to 0.22.
        val h = if (gloves) 0.22f else 0.18f
        // Taking cy as the center and h as the full height, the gloved slab spans -1.02 to -0.80
        // and the bare slab spans -1.01 to -0.83. This means the glove grows 0.01 downward and
        // 0.03 upward.
        val y = if (gloves) -0.91f else -0.92f
        // arm-left gets x +0.2 and arm-right gets -0.2, the same signs as the arm and hand entries
        // in meshCenter. Both slabs have unit width and depth, and only y and height vary.
        return listOf(
            PropGroup("arm-left", "hand", listOf(box(0.2f, y, 0f, 1f, h, 1f))),
            PropGroup("arm-right", "hand", listOf(box(-0.2f, y, 0f, 1f, h, 1f))),
        )
    }

    /** Hats that seat on the crown. */
    fun hatCoversCrown(hat: String): Boolean = hat in
        setOf("hat_beanie", "hat_bucket", "hat_cowboy", "hat_cap", "hat_beret")

    /**
     * Wraps every given box in a single group on the head piece. The vararg lets each kit list its
     * boxes inline, and toList turns the array into the group's list.
     */
    private fun head(kind: String, vararg b: PropBox) =
        listOf(PropGroup("head", kind, b.toList()))

    /**
     * Same as head but for the torso piece. It is used by tops, the skirt, and the scarf, bag and
     * backpack accessories.
     */
    private fun torso(kind: String, vararg b: PropBox) =
        listOf(PropGroup("torso", kind, b.toList()))
}
