/*
 * Builds a character model by editing a binary glTF (GLB) asset in place. The JSON chunk is parsed
 * with org.json and then written back out. build runs the whole path: it reads the asset, has
 * retexture embed a rendered PNG atlas as image 0, and has withProps optionally restructure the
 * leg and arm nodes into a standing pose. withProps then appends box-shaped prop nodes for
 * wardrobe, shoes, hands and a vehicle. Prop boxes reuse the vertex and index accessors of
 * existing body meshes with a new solid material, so the binary chunk stays the same size during
 * that pass. Every helper mutates one shared parsed JSON object, and the order of those mutations
 * matters.
 */
package app.valrodex.core.character

import android.content.Context
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CharacterSlot
import app.valrodex.core.settings.TravelMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Re-texture the baked blocky GLB and attach cosmetic prop boxes under body bones,
 * without any GLTF library — plain GLB splicing via org.json + Android decoders.
 */
object BlockyGlb {
    /**
     * Path inside the app's assets folder that build opens as the base model.
     */
    const val ASSET_PATH = "characters/blocky_v1.glb"

    /**
     * X scale given to each leg-mesh node by separateStandingLegs; the Y and Z scales there are
     * fixed at 0.87 and 0.9.
     */
    private const val LEG_SEPARATION_X = 0.85

    // Standing bind pose: arm flare about Z.
    private const val ARM_FLARE_Z = 0.0f   // radians
    /**
     * Used twice: as the arm-flare node's +Y translation and, negated, as the arm-mesh node's
     * translation, so with no turn the two cancel. It is also added to the hand pivot's Y.
     */
    private const val ARM_PIVOT_Y = 0.1    // Y offset of the arm-flare node
    private const val ARM_MESH_BOTTOM = -0.9 // arm geo bottom vs joint
    private const val ARM_SHORT_Y = 0.85
    private const val ARM_INSET_X = 0.015  // inward X offset of the arm mesh
    /**
     * Also scales the X of hand prop boxes and the hand pivot X offset, keeping hands matched to
     * the narrowed arm.
     */
    private const val ARM_THIN_X = 0.85    // uniform narrow on body-local X

    /**
     * @param glb base asset bytes.
     * @param png already-rendered atlas (caller owns rendering/caching).
     * Rewrites images[0] to embed [png], keeping the mesh/materials/skin intact.
     */
    fun retexture(glb: ByteArray, png: ByteArray): ByteArray {
        // GLB integers are little-endian, so every read and write here uses that order.
        val buf = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN)
        require(buf.getInt(0) == 0x46546C67) { "not a GLB" }
        // The JSON chunk length sits right after the 12-byte file header, and its chunk type sits
        // at byte 16.
        val jsonLen = buf.getInt(12)
        require(buf.getInt(16) == 0x4E4F534A) { "first chunk is not JSON" }

        // The BIN chunk header follows the 12-byte file header, the 8-byte JSON chunk header and
        // the JSON payload; this relies on jsonLen already being a multiple of 4.
        val binLen = buf.getInt(12 + 8 + jsonLen)
        require(buf.getInt(12 + 8 + jsonLen + 4) == 0x004E4942) { "second chunk is not BIN" }
        val binStart = 20 + jsonLen + 8 // data offset within file

        val json = JSONObject(String(glb, 20, jsonLen, Charsets.UTF_8))

        // Append the PNG as a new bufferView right after the 4-aligned original BIN payload.
        val binPadded = (binLen + 3) / 4 * 4
        // Rounds up to a multiple of 4; for example, binLen 1001 gives binPadded 1004, a 50-byte
        // PNG gives 52, and newBinLen is 1056.
        val pngPadded = (png.size + 3) / 4 * 4
        val newBinLen = binPadded + pngPadded
        val bufferViews = json.getJSONArray("bufferViews")
        // byteLength is the unpadded PNG size, so readers get exactly the image bytes and not the
        // trailing zero padding.
        bufferViews.put(JSONObject().put("buffer", 0).put("byteOffset", binPadded).put("byteLength", png.size))
        // The new view is the last entry, so its index is length minus one.
        val imageIdx = bufferViews.length() - 1

        val images = json.getJSONArray("images")
        // Only the first image is replaced; any other images and all meshes, materials and skins
        // keep their original references.
        images.getJSONObject(0).apply {
            put("bufferView", imageIdx)
            put("mimeType", "image/png")
            remove("uri") // image data now comes from the bufferView
        }
        // The single buffer now covers the original payload, its padding and the padded PNG.
        json.getJSONArray("buffers").getJSONObject(0).put("byteLength", newBinLen)

        var jsonBytes = json.toString().toByteArray(Charsets.UTF_8)
        val jsonPadded = (jsonBytes.size + 3) / 4 * 4
        // Pads with space bytes (0x20) so the JSON chunk stays 4-aligned and still parses as JSON.
        if (jsonBytes.size % 4 != 0) jsonBytes += ByteArray(jsonPadded - jsonBytes.size) { 0x20 }

        // File header (12), JSON chunk header (8), JSON, BIN chunk header (8) and BIN payload.
        val total = 12 + 8 + jsonBytes.size + 8 + newBinLen
        val out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(0x46546C67)            // magic
            putInt(2)                     // version
            putInt(total)
            putInt(jsonBytes.size)
            putInt(0x4E4F534A)            // JSON chunk type
            put(jsonBytes)
            putInt(newBinLen)
            putInt(0x004E4942)            // BIN chunk type
            // The original bytes keep their offsets, so existing bufferViews stay valid.
            put(glb, binStart, binLen)    // original BIN payload
            repeat(binPadded - binLen) { put(0) } // pad original payload (4-align png)
            put(png)
            repeat(newBinLen - binPadded - png.size) { put(0) } // pad tail
        }
        return out.array()
    }

    /**
     * App entry point: builds the full look (atlas + cosmetic props + vehicle) for an
     * appearance. When [mutateSkeleton], also emits a standing bind pose
     * (leg separation + arm flare + uniform arm narrow + hand pivots).
     */
    fun build(
        context: Context,
        appearance: CharacterAppearance,
        mutateSkeleton: Boolean = true,
        travelMode: TravelMode = TravelMode.FOOT,
    ): ByteArray {
        // Normalizes once so the texture and the props both see the same colors and ids.
        val appearanceN = appearance.normalized()
        val base = context.assets.open(ASSET_PATH).use { it.readBytes() }
        val png = BlockyCharacterTexture.renderPng(appearanceN)
        // Texturing runs first, so withProps parses the GLB that already embeds the atlas.
        val retextured = retexture(base, png)
        val vehicle = BlockyVehicles.forMode(travelMode)
        return withProps(retextured, appearanceN, mutateSkeleton, vehicle)
    }

    /**
     * Scales each RGB channel by factor and clamps it to 0..255; for example, a 200 channel at
     * 0.78 gives 156, written as 9C.
     */
    private fun shadeHex(hex: String, factor: Float): String {
        val c = android.graphics.Color.parseColor(CharacterAppearance.normalizeHex(hex, "#888888"))
        fun ch(c8: Int) = (c8 * factor).toInt().coerceIn(0, 255)
        return "#%02X%02X%02X".format(ch(android.graphics.Color.red(c)), ch(android.graphics.Color.green(c)), ch(android.graphics.Color.blue(c)))
    }

    /**
     * A kind ending in "Dark" resolves the base kind's color and then darkens it; for example,
     * "shoeDark" takes the shoe color times 0.78.
     */
    private fun kitColor(kind: String, id: String, appearance: CharacterAppearance): String {
        val dark = kind.endsWith("Dark")
        val baseKind = if (dark) kind.removeSuffix("Dark") else kind
        val base = kitColorBase(baseKind, id, appearance)
        return if (dark) shadeHex(base, 0.78f) else base
    }

    /**
     * Explicit appearance colors win over catalog preview tints, which win over fixed defaults.
     * Kinds not listed here are looked up as vehicle colors, with grey as the last fallback.
     */
    private fun kitColorBase(kind: String, id: String, appearance: CharacterAppearance): String {
        return when (kind) {
            "top" -> appearance.topColor.ifBlank {
                WardrobeCatalog.find(CharacterSlot.Top, appearance.top)?.previewTint ?: "#E8F5F2"
            }
            "bottom" -> appearance.bottomColor.ifBlank {
                WardrobeCatalog.find(CharacterSlot.Bottom, appearance.bottom)?.previewTint ?: "#3D5A80"
            }
            "shoe" -> appearance.shoeColor.ifBlank { "#2B2B2B" }
            "hair" -> appearance.hair
            "hat" -> appearance.hatColor.ifBlank {
                WardrobeCatalog.find(CharacterSlot.Hat, id)?.previewTint ?: "#2A9D8F"
            }
            "sole" -> appearance.soleColor.ifBlank { "#EEEEEE" }
            "hand" -> if (appearance.equippedAccessories().contains("acc_gloves")) {
                appearance.colorForAccessory("acc_gloves").ifBlank { "#C62828" }
            } else {
                appearance.skin
            }
            "acc" -> appearance.colorForAccessory(id).ifBlank {
                WardrobeCatalog.find(CharacterSlot.Accessory, id)?.previewTint ?: "#888888"
            }
            else -> BlockyVehicles.color(kind) ?: "#888888"
        }
    }

    /** A colored box to be attached under the node named [parent]. */
    private data class PlacedBox(val parent: String, val colorHex: String, val box: PropBox)

    /** Flatten an appearance into attach-bone boxes (head cap, limb accessories, shoes, gloves). */
    private fun placedBoxes(appearance: CharacterAppearance): List<PlacedBox> {
        /**
         * Order of ids sets the order of boxes in the output and so the order of appended nodes.
         */
        val partIds = listOf(
            appearance.hairStyle,
            appearance.hat,
            appearance.top,
            appearance.bottom,
        ) + appearance.equippedAccessories()
        /**
         * When the hat covers the crown, boxes tagged hide = "crown" are dropped. For hair-colored
         * kits only boxes in the "hang" zone are kept.
         */
        val hideCrown = BlockyProps.hatCoversCrown(appearance.hat)
        val out = mutableListOf<PlacedBox>()
        for (id in partIds) {
            if (id == "acc_gloves") continue // gloves are handled with the hand kits below
            for (kit in BlockyProps.kits(id)) {
                // A box-level color kind overrides the kit's colorKind.
                val boxes = if (hideCrown) kit.boxes.filter { it.hide != "crown" && !(kit.colorKind == "hair" && it.zone != "hang") } else kit.boxes
                for (box in boxes) {
                    out += PlacedBox(kit.parent, kitColor(box.color ?: kit.colorKind, id, appearance), box)
                }
            }
        }
        /**
         * Shoe kits are always added, regardless of the part ids above.
         */
        for (kit in BlockyProps.shoeKits()) {
            val color = kitColor(kit.colorKind, "shoe", appearance)
            for (box in kit.boxes) {
                out += PlacedBox(kit.parent, color, box)
            }
        }
        // Hands: glove color when gloves are equipped, otherwise skin.
        val gloves = appearance.equippedAccessories().contains("acc_gloves")
        for (kit in BlockyProps.handKits(gloves)) {
            // The id passed only matters for kinds resolved by id; "hand" reads gloves or skin
            // directly.
            val color = kitColor(kit.colorKind, if (gloves) "acc_gloves" else "hand", appearance)
            // Hand boxes are re-parented from the arm kit onto the hand pivot node that
            // addWristPivots creates.
            val handMesh = if (kit.parent == "arm-left") "hand-left" else "hand-right"
            for (box in kit.boxes) {
                // Box in hand-mesh-local space (−0.45 is the fallback hand center);
                // narrowed by ARM_THIN_X like the arm mesh.
                val cy = (BlockyProps.meshCenter[handMesh]?.get(1) ?: -0.45f) * box.sy
                out += PlacedBox(
                    handMesh,
                    color,
                    PropBox(0f, cy, 0f, box.sx * ARM_THIN_X.toFloat(), box.sy, box.sz),
                )
            }
        }
        return out
    }

    /** Moves each leg's mesh into a scaled `leg-mesh` child node. */
    private fun separateStandingLegs(json: JSONObject) {
        // The loop range is fixed at the starting length, so the leg-mesh nodes appended here are
        // never visited again.
        val nodes = json.getJSONArray("nodes")
        for (i in 0 until nodes.length()) {
            val leg = nodes.getJSONObject(i)
            val name = leg.optString("name")
            if (name != "leg-left" && name != "leg-right") continue
            // A leg without a mesh is skipped, which makes a repeated call a no-op for that leg.
            if (!leg.has("mesh")) continue
            val meshIdx = leg.getInt("mesh")
            leg.remove("mesh")
            val mesh = JSONObject()
                .put("name", "leg-mesh")
                .put("mesh", meshIdx)
                .put("scale", JSONArray().put(LEG_SEPARATION_X).put(0.87).put(0.9))
            val kids = leg.optJSONArray("children") ?: JSONArray().also { leg.put("children", it) }
            // The new node's index is the current length, taken before the append on the next
            // line.
            kids.put(nodes.length())
            nodes.put(mesh)
        }
    }

    /** Quaternion for a rotation about +Z. */
    private fun quatZ(radians: Double): JSONArray {
        // Half-angle form ordered as x, y, z, w; for example, 0 radians gives (0, 0, 0, 1), the
        // identity rotation.
        val h = radians / 2.0
        return JSONArray()
            .put(0.0).put(0.0).put(sin(h)).put(cos(h))
    }

    /** Hand pivot position in arm space after flaring the arm by [zRad] about Z. */
    private fun flaredHandLocal(left: Boolean, zRad: Double): DoubleArray {
        // Rotates the hand point (±0.2 × ARM_THIN_X, −0.85) by zRad and then applies the inset and
        // pivot offsets. For the left arm at 0 radians: x = 0.17 − 0.015 = 0.155 and y = −0.85 +
        // 0.1 = −0.75.
        val armH = 0.85
        val handX = (if (left) 0.2 else -0.2) * ARM_THIN_X
        val handY = -armH
        val c = cos(zRad)
        val s = sin(zRad)
        val x = handX * c - handY * s + if (left) -ARM_INSET_X else ARM_INSET_X
        val y = handX * s + handY * c + ARM_PIVOT_Y
        return doubleArrayOf(x.toDouble(), y, 0.0)
    }

    /** Adds a `hand-left`/`hand-right` pivot under each arm node unless one already exists. */
    private fun addWristPivots(json: JSONObject) {
        val nodes = json.getJSONArray("nodes")
        for (i in 0 until nodes.length()) {
            val arm = nodes.getJSONObject(i)
            val name = arm.optString("name")
            if (name != "arm-left" && name != "arm-right") continue
            val left = name == "arm-left"
            val handName = if (left) "hand-left" else "hand-right"
            val kids = arm.optJSONArray("children")
            if (kids != null) {
                // Only direct children are checked for an existing hand pivot, which keeps
                // repeated calls from adding duplicates.
                val exists = (0 until kids.length()).any { nodes.getJSONObject(kids.getInt(it)).optString("name") == handName }
                if (exists) continue
            }
            // The right arm gets the mirrored angle so both sides flare outward symmetrically.
            val z = (if (left) ARM_FLARE_Z else -ARM_FLARE_Z).toDouble()
            val hp = flaredHandLocal(left, z)
            val pivot = JSONObject()
                .put("name", handName)
                .put("translation", JSONArray().put(hp[0]).put(hp[1]).put(hp[2]))
                .put("rotation", quatZ(z))
            // The pivot hangs from the arm node itself, beside arm-flare, rather than under
            // arm-rot.
            val arr = arm.optJSONArray("children") ?: JSONArray().also { arm.put("children", it) }
            arr.put(nodes.length())
            nodes.put(pivot)
        }
    }

    /**
     * Standing bind pose on `arm-left`/`arm-right`: moves the arm geo into a chain
     *   arm-left/right
     *   └─ arm-flare (shoulder translation)
     *      └─ arm-rot (Z flare)
     *         └─ arm-mesh (translated/narrowed in that space)
     */
    private fun flareStandingArms(json: JSONObject) {
        val nodes = json.getJSONArray("nodes")
        for (i in 0 until nodes.length()) {
            val arm = nodes.getJSONObject(i)
            val name = arm.optString("name")
            val zRad = when (name) {
                "arm-left" -> ARM_FLARE_Z
                "arm-right" -> -ARM_FLARE_Z
                else -> continue
            }
            // Only arms that still own a mesh are rebuilt, so a second pass leaves an existing
            // chain alone.
            if (!arm.has("mesh")) continue
            val meshIdx = arm.getInt("mesh")
            arm.remove("mesh")
            // Indices are computed before the appends, so the three puts below must stay in this
            // order: flare, then rot, then mesh.
            val flareIdx = nodes.length()
            val rotIdx = flareIdx + 1
            val dx = if (name == "arm-left") -ARM_INSET_X else ARM_INSET_X
            val flare = JSONObject()
                .put("name", "arm-flare")
                .put("translation", JSONArray().put(0.0).put(ARM_PIVOT_Y).put(0.0))
                .put("children", JSONArray().put(rotIdx))
            val rot = JSONObject()
                .put("name", "arm-rot")
                .put("rotation", quatZ(zRad.toDouble()))
                .put(
                    "children",
                    JSONArray().put(flareIdx + 2),
                )
            val mesh = JSONObject()
                .put("name", "arm-mesh")
                .put("mesh", meshIdx)
                .put("translation", JSONArray().put(dx).put(-ARM_PIVOT_Y).put(0.0))
                .put("scale", JSONArray().put(ARM_THIN_X).put(ARM_THIN_X).put(1.0))
            val kids = arm.optJSONArray("children") ?: JSONArray().also { arm.put("children", it) }
            kids.put(flareIdx)
            nodes.put(flare)
            nodes.put(rot)
            nodes.put(mesh)
        }
    }

    /** Sets the translation of the first node named [name] to (0, [deltaY], 0). */
    private fun liftNode(json: JSONObject, name: String, deltaY: Float) {
        val nodes = json.getJSONArray("nodes")
        for (i in 0 until nodes.length()) {
            val node = nodes.getJSONObject(i)
            if (node.optString("name") == name) {
                // Replaces any existing translation rather than adding to it, so deltaY is an
                // absolute Y.
                node.put(
                    "translation",
                    JSONArray().put(0.0).put(deltaY.toDouble()).put(0.0),
                )
                return
            }
        }
    }

    /**
     * Append cosmetic props and optional vehicle parts: one solid material per color
     * and box mesh nodes as children of body bones.
     */
    private fun withProps(
        glb: ByteArray,
        appearance: CharacterAppearance,
        mutateSkeleton: Boolean = true,
        vehicle: VehicleSpec? = null,
    ): ByteArray {
        val boxes = placedBoxes(appearance)
        val hasVehicle = vehicle != null
        // With nothing to attach, the input bytes are returned unchanged, and the skeleton pass is
        // skipped too.
        if (boxes.isEmpty() && !hasVehicle) return glb

        val buf = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN)
        require(buf.getInt(0) == 0x46546C67) { "not a GLB" }
        val jsonLen = buf.getInt(12)
        val binLen = buf.getInt(12 + 8 + jsonLen)
        val binStart = 20 + jsonLen + 8

        val json = JSONObject(String(glb, 20, jsonLen, Charsets.UTF_8))
        // Arms must be flared before wrist pivots are added, and legs separated before any mesh
        // lookup, because parentMeshIndex then finds the geometry on the new child nodes.
        if (mutateSkeleton) {
            separateStandingLegs(json)
            flareStandingArms(json)
            addWristPivots(json)
        }
        val nodes = json.getJSONArray("nodes")
        val materials = json.getJSONArray("materials")
        val meshes = json.getJSONArray("meshes")
        // Materials are shared per color string, and box meshes are shared per source node name
        // and color.
        val materialCache = mutableMapOf<String, Int>()
        val meshCache = mutableMapOf<Pair<String, String>, Int>()

        for (placed in boxes) {
            // Without the skeleton pass there are no hand pivots; attach hand boxes to the arms.
            // Arm-parented boxes go under `arm-rot` when present (see attachIndex).
            val parentName = when {
                !mutateSkeleton && placed.parent == "hand-left" -> "arm-left"
                !mutateSkeleton && placed.parent == "hand-right" -> "arm-right"
                else -> placed.parent
            }
            // Boxes whose parent node is not in the model are silently skipped.
            val parentIdx = nodeIndex(nodes, parentName)
            if (parentIdx < 0) continue
            val meshAnchor = when (placed.parent) {
                "hand-left" -> "arm-left"
                "hand-right" -> "arm-right"
                else -> placed.parent
            }
            // Hand boxes borrow the arm's geometry because the hand pivot has no mesh of its own.
            val meshAnchorIdx = nodeIndex(nodes, meshAnchor)
                .takeIf { it >= 0 } ?: parentIdx
            // Decided from the original parent name; when the skeleton pass was skipped, a hand
            // box falls back to the arm node itself.
            val attachIdx = attachIndex(nodes, placed.parent, parentIdx)
            val offset = BlockyProps.meshCenter[placed.parent] ?: floatArrayOf(0f, 0f, 0f)
            addBoxNode(nodes, meshCache, meshes, materialCache, materials, attachIdx, meshAnchorIdx, placed.colorHex, placed.box, offset)
        }

        if (vehicle != null) {
            // The lift is applied before the pivots are added, and the pivots hang under
            // character-a, so they move with the lifted root.
            if (vehicle.liftY != 0f) liftNode(json, "character-a", vehicle.liftY)
            val characterAIdx = nodeIndex(nodes, "character-a")
            if (characterAIdx >= 0) {
                val vehicleChildren = nodes.getJSONObject(characterAIdx).optJSONArray("children")
                    ?: JSONArray().also { nodes.getJSONObject(characterAIdx).put("children", it) }
                val pivotIndexByName = mutableMapOf<String, Int>()
                for (pivot in vehicle.pivots) {
                    val pivotNode = JSONObject()
                        .put("name", pivot.name)
                        .put(
                            "translation",
                            JSONArray().put(pivot.x.toDouble()).put(pivot.y.toDouble()).put(pivot.z.toDouble()),
                        )
                    // Recorded so that parts can look up their pivot by name; a repeated pivot
                    // name keeps the last index.
                    pivotIndexByName[pivot.name] = nodes.length()
                    vehicleChildren.put(nodes.length())
                    nodes.put(pivotNode)
                }
                for (part in vehicle.parts) {
                    // A part without a pivot attaches directly to its named parent and reuses that
                    // node's mesh. A part with a pivot attaches under the pivot and reuses
                    // character-a's mesh.
                    val pivotIdx = when {
                        part.pivot.isEmpty() -> nodeIndex(nodes, part.parent)
                        else -> pivotIndexByName[part.pivot] ?: -1
                    }
                    // Parts that name an unknown pivot or parent are skipped.
                    if (pivotIdx < 0) continue
                    val parentIdx = when {
                        part.pivot.isEmpty() -> nodeIndex(nodes, part.parent)
                        else -> characterAIdx
                    }
                    if (parentIdx < 0) continue
                    val color = kitColor(part.color, vehicle.id, appearance)
                    val offset = BlockyProps.meshCenter[part.parent] ?: floatArrayOf(0f, 0f, 0f)
                    addBoxNode(nodes, meshCache, meshes, materialCache, materials, pivotIdx, parentIdx, color, part.box, offset)
                }
            }
        }

        // No binary data was appended in this pass, so only the JSON chunk changes size; it is
        // space-padded to a multiple of 4.
        val jsonBytes = json.toString().toByteArray(Charsets.UTF_8).let {
            if (it.size % 4 == 0) it else it + ByteArray(4 - it.size % 4) { 0x20 }
        }
        val total = 12 + 8 + jsonBytes.size + 8 + binLen
        val out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(0x46546C67); putInt(2); putInt(total)
            putInt(jsonBytes.size); putInt(0x4E4F534A); put(jsonBytes)
            putInt(binLen); putInt(0x004E4942)
            // Copies the BIN payload unchanged from the retextured input.
            put(glb, binStart, binLen)
        }
        return out.array()
    }

    private fun nodeIndex(nodes: JSONArray, name: String): Int {
        // Linear scan that returns the first node with the exact name, or −1.
        for (i in 0 until nodes.length()) if (nodes.getJSONObject(i).optString("name") == name) return i
        return -1
    }

    /**
     * Returns channels in the 0..1 range that glTF expects for baseColorFactor; strings that fail
     * to parse fall back to a dark brown.
     */
    private fun hexRgb(hex: String): Triple<Double, Double, Double> {
        val normalized = CharacterAppearance.normalizeHex(hex, "#2C1A0E")
        val c = try {
            android.graphics.Color.parseColor(normalized)
        } catch (e: IllegalArgumentException) {
            android.graphics.Color.parseColor("#2C1A0E")
        }
        return Triple(
            android.graphics.Color.red(c) / 255.0,
            android.graphics.Color.green(c) / 255.0,
            android.graphics.Color.blue(c) / 255.0,
        )
    }

    private fun materialIndex(cache: MutableMap<String, Int>, materials: JSONArray, hex: String): Int {
        // The cache key is the raw hex string, so colors spelled differently get separate
        // materials.
        cache[hex]?.let { return it }
        val (r, g, b) = hexRgb(hex)
        materials.put(
            JSONObject()
                .put("name", "prop-solid")
                .put(
                    "pbrMetallicRoughness",
                    JSONObject()
                        .put("baseColorFactor", JSONArray().put(r).put(g).put(b).put(1.0))
                        .put("metallicFactor", 0)
                        .put("roughnessFactor", 0.75),
                ),
        )
        val idx = materials.length() - 1
        cache[hex] = idx
        return idx
    }

    /**
     * Depth-first search that returns the node's own mesh, or else the first mesh found among its
     * children in order. After the skeleton pass this reaches leg-mesh and arm-flare → arm-rot →
     * arm-mesh.
     */
    private fun parentMeshIndex(nodes: JSONArray, node: JSONObject): Int {
        if (node.has("mesh")) return node.getInt("mesh")
        val kids = node.optJSONArray("children") ?: return -1
        for (i in 0 until kids.length()) {
            val child = nodes.getJSONObject(kids.getInt(i))
            val m = parentMeshIndex(nodes, child)
            if (m >= 0) return m
        }
        return -1
    }

    /** Find a descendant (or the node itself) by exact name in the glTF scene tree. */
    private fun findNodeNamed(nodes: JSONArray, rootIdx: Int, name: String): Int {
        val node = nodes.getJSONObject(rootIdx)
        if (node.optString("name") == name) return rootIdx
        val kids = node.optJSONArray("children") ?: return -1
        for (i in 0 until kids.length()) {
            val found = findNodeNamed(nodes, kids.getInt(i), name)
            if (found >= 0) return found
        }
        return -1
    }

    /**
     * Boxes on arms go under arm-rot so they follow the flare turn and not just the shoulder
     * translation.
     */
    private fun attachIndex(nodes: JSONArray, parentName: String, parentNodeIdx: Int): Int =
        when (parentName) {
            "arm-left", "arm-right" ->
                findNodeNamed(nodes, parentNodeIdx, "arm-rot").takeIf { it >= 0 } ?: parentNodeIdx
            else -> parentNodeIdx
        }

    private fun meshIndex(
        nodes: JSONArray, meshCache: MutableMap<Pair<String, String>, Int>,
        meshes: JSONArray, materialCache: MutableMap<String, Int>, materials: JSONArray,
        parentNodeIdx: Int, hex: String,
    ): Int {
        // Keyed by the source node's name, so nodes sharing a name share one prop mesh per color.
        val key = nodes.getJSONObject(parentNodeIdx).optString("name") to hex
        meshCache[key]?.let { return it }
        val src = nodes.getJSONObject(parentNodeIdx)
        val srcMeshIdx = parentMeshIndex(nodes, src)
        if (srcMeshIdx < 0) {
            // A failed lookup is cached as −1 so the tree is not searched again for the same key.
            meshCache[key] = -1
            return -1
        }
        // Only the first primitive's POSITION, NORMAL and indices are reused. Other attributes
        // such as UVs and skin weights are left off, so the prop renders in a flat material color.
        val srcPrim = meshes.getJSONObject(srcMeshIdx).getJSONArray("primitives").getJSONObject(0)
        val srcAttrs = srcPrim.getJSONObject("attributes")
        meshes.put(
            JSONObject()
                .put("name", "prop-box")
                .put(
                    "primitives",
                    JSONArray().put(
                        JSONObject()
                            .put("attributes", JSONObject().put("POSITION", srcAttrs.getInt("POSITION")).put("NORMAL", srcAttrs.getInt("NORMAL")))
                            .put("indices", srcPrim.getInt("indices"))
                            .put("material", materialIndex(materialCache, materials, hex)),
                    ),
                ),
        )
        val idx = meshes.length() - 1
        meshCache[key] = idx
        return idx
    }

    /**
     * Append a `geo_prop` node under [parentNodeIdx], reusing the geometry of the mesh
     * found from [meshSourceNodeIdx] and scaled to [b]. Local translation =
     * b.c − meshOffset ⊙ scale.
     */
    private fun addBoxNode(
        nodes: JSONArray, meshCache: MutableMap<Pair<String, String>, Int>,
        meshes: JSONArray, materialCache: MutableMap<String, Int>, materials: JSONArray,
        parentNodeIdx: Int, meshSourceNodeIdx: Int, hex: String, b: PropBox, meshOffset: FloatArray,
    ) {
        // A −1 mesh index means the source has no geometry, so no node is added.
        val meshIdx = meshIndex(nodes, meshCache, meshes, materialCache, materials, meshSourceNodeIdx, hex)
        if (meshIdx < 0) return
        val parent = nodes.getJSONObject(parentNodeIdx)
        val kids = parent.optJSONArray("children") ?: JSONArray().also { parent.put("children", it) }
        // Shifts the scaled geometry so its center lands on the box center; for example, cy 0, a
        // mesh center Y of −0.45 and sy 0.5 give ty = 0.225.
        val tx = b.cx - meshOffset[0] * b.sx
        val ty = b.cy - meshOffset[1] * b.sy
        val tz = b.cz - meshOffset[2] * b.sz
        val node = JSONObject()
            .put("name", "geo_prop")
            .put("mesh", meshIdx)
            .put("translation", JSONArray().put(tx.toDouble()).put(ty.toDouble()).put(tz.toDouble()))
            .put("scale", JSONArray().put(b.sx.toDouble()).put(b.sy.toDouble()).put(b.sz.toDouble()))
        // The index is taken before the append, so the parent's child entry points at the new
        // node.
        kids.put(nodes.length())
        nodes.put(node)
    }
}
