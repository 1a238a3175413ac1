/*
 * Parses a binary glTF (GLB) byte array into a PuckScene holding meshes, embedded texture image
 * bytes, animations and the node hierarchy. parse checks the GLB header and its JSON and BIN
 * chunks and rejects unlisted required extensions. It then builds nodes, animations and images,
 * and walks every node that references a mesh, turning each TRIANGLES primitive into a PuckMesh.
 * Vertex and index data go through readFloatAccessor and readIndexAccessor, which bounds-check
 * against the BIN buffer and set that shared ByteBuffer's position for each read, so its position
 * carries no meaning between calls. Primitives without normals are expanded by flatShade, and any
 * exception anywhere is logged and yields null.
 */
package app.valrodex.puck3d

import android.opengl.Matrix
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object PuckGlbParser {
    private const val TAG = "PuckGlbParser"
    private const val GLB_MAGIC = 0x46546C67
    private const val JSON_CHUNK = 0x4E4F534A
    private const val BIN_CHUNK = 0x004E4942
    /**
     * glTF accessor componentType codes, matched by componentByteSize, readComponentAsFloat and
     * readIndexAccessor.
     */
    private const val BYTE = 0x1400
    private const val UNSIGNED_BYTE = 0x1401
    private const val SHORT = 0x1402
    private const val UNSIGNED_SHORT = 0x1403
    private const val UNSIGNED_INT = 0x1405
    private const val FLOAT = 0x1406
    private const val GL_TRIANGLES = 0x0004

    /** Extensions accepted in extensionsRequired. Any other required extension makes parsing fail. */
    private val SUPPORTED_EXTENSIONS = setOf("KHR_materials_unlit", "KHR_texture_transform")

    /**
     * Returns null for a wrong magic, a missing or oversized JSON or BIN chunk, an unlisted
     * required extension, or an absent nodes array. Any exception also returns null, including a
     * buffer underflow from a truncated file or a JSONException from a missing required key. The
     * BIN chunk must follow the JSON chunk directly.
     */
    fun parse(data: ByteArray): PuckScene? {
        return try {
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

            // The header is three little-endian 32-bit values: magic, version and total length.
            // Version and length are read only to move past them.
            if (buf.int != GLB_MAGIC) {
                Log.e(TAG, "Not a GLB")
                return null
            }
            buf.int // version
            buf.int // totalLength

            val jsonLength = buf.int
            val jsonChunkType = buf.int
            if (jsonChunkType != JSON_CHUNK) {
                Log.e(TAG, "No JSON chunk")
                return null
            }
            // Checking against remaining bytes before allocating keeps a corrupt length from
            // creating a huge or negative-sized array.
            if (jsonLength < 0 || jsonLength > buf.remaining()) {
                Log.e(TAG, "JSON chunk length out of range")
                return null
            }

            val jsonBytes = ByteArray(jsonLength)
            buf.get(jsonBytes)
            val json = JSONObject(String(jsonBytes, Charsets.UTF_8))

            // A file that ends after the JSON chunk underflows here, and the catch below turns
            // that into null.
            val binLength = buf.int
            val binChunkType = buf.int
            if (binChunkType != BIN_CHUNK) {
                Log.e(TAG, "No BIN chunk")
                return null
            }
            if (binLength < 0 || binLength > buf.remaining()) {
                Log.e(TAG, "BIN chunk length out of range")
                return null
            }

            val binData = ByteArray(binLength)
            buf.get(binData)
            // Every bufferView is resolved against this single buffer; a bufferView's buffer index
            // is never read.
            val bin = ByteBuffer.wrap(binData).order(ByteOrder.LITTLE_ENDIAN)

            // Reject models that declare a required extension this parser doesn't handle.
            val extensionsRequired = json.optJSONArray("extensionsRequired")
            if (extensionsRequired != null) {
                for (idx in 0 until extensionsRequired.length()) {
                    val ext = extensionsRequired.optString(idx)
                    if (ext !in SUPPORTED_EXTENSIONS) {
                        Log.e(TAG, "GLB requires unsupported extension: $ext")
                        return null
                    }
                }
            }

            // getJSONArray throws when a key is absent, so a file without accessors, bufferViews
            // or meshes fails through the catch. Missing nodes returns null directly.
            val accessors = json.getJSONArray("accessors")
            val bufferViews = json.getJSONArray("bufferViews")
            val meshesArr = json.getJSONArray("meshes")
            val nodesArr = json.optJSONArray("nodes") ?: return null
            val materialsArr = json.optJSONArray("materials")

            // Parse node hierarchy
            val nodes = parseNodes(nodesArr)

            // Parse animations
            val animations = parseAnimations(json, accessors, bufferViews, bin)

            // Extract embedded texture images
            val textureImages = extractTextureImages(json, bufferViews, bin)

            // Meshes are produced per referencing node. A mesh used by two nodes gives two
            // PuckMeshes with different nodeIndex values, and a mesh no node references produces
            // nothing.
            val meshes = mutableListOf<PuckMesh>()
            for (nodeIdx in 0 until nodesArr.length()) {
                val node = nodesArr.getJSONObject(nodeIdx)
                if (!node.has("mesh")) continue

                val meshIdx = node.getInt("mesh")
                if (meshIdx < 0 || meshIdx >= meshesArr.length()) continue

                val mesh = meshesArr.getJSONObject(meshIdx)
                // Name fallback order is the node's name, then the mesh's name, then "node_" plus
                // the node index.
                val nodeName = node.optString("name", mesh.optString("name", "node_$nodeIdx"))
                val primitives = mesh.optJSONArray("primitives") ?: continue

                for (primIdx in 0 until primitives.length()) {
                    val primitive = primitives.getJSONObject(primIdx)
                    // Only TRIANGLES (mode defaults to 4 when absent).
                    if (primitive.optInt("mode", GL_TRIANGLES) != GL_TRIANGLES) continue
                    val attributes = primitive.getJSONObject("attributes")

                    // POSITION is mandatory, and getInt throws without it, failing the whole
                    // parse. An accessor of unreadable type only skips this primitive.
                    val positionIdx = attributes.getInt("POSITION")
                    val positions = readFloatAccessor(positionIdx, accessors, bufferViews, bin) ?: continue
                    // A NORMAL accessor that reads back as null is treated like no normals and
                    // goes to flat shading.
                    val normalsIdx = if (attributes.has("NORMAL")) attributes.getInt("NORMAL") else -1
                    val rawNormals = if (normalsIdx >= 0) {
                        readFloatAccessor(normalsIdx, accessors, bufferViews, bin)
                    } else null

                    val uvIdx = if (attributes.has("TEXCOORD_0")) attributes.getInt("TEXCOORD_0") else -1
                    val texCoords = if (uvIdx >= 0) {
                        readFloatAccessor(uvIdx, accessors, bufferViews, bin)
                    } else null

                    val indices = if (primitive.has("indices")) {
                        readIndexAccessor(primitive.getInt("indices"), accessors, bufferViews, bin)
                    } else null

                    // vertexCount is the POSITION accessor's count, which the indexed branch uses
                    // as is.
                    val positionAccessor = accessors.getJSONObject(positionIdx)
                    val vertexCount = positionAccessor.getInt("count")
                    val indexCount = indices?.size ?: 0

                    // Resolve material properties for this primitive, including the unlit flag.
                    val material = resolveMaterial(primitive, materialsArr, json)
                    // UVs are transformed in place before either branch, so flatShade copies
                    // already-transformed coordinates.
                    texCoords?.let { applyTextureTransform(it, primitive, materialsArr) }

                    // For example, node "Puck" whose mesh has three primitives yields "Puck#0",
                    // "Puck#1" and "Puck#2"; a single primitive keeps the plain name.
                    val name = if (primitives.length() > 1) "$nodeName#$primIdx" else nodeName

                    // Without usable normals, expand the triangles into a non-indexed stream
                    // carrying per-face normals, so flat geometry stays flat.
                    if (rawNormals == null) {
                        // The flat result drops indices; its vertexCount is three per face.
                        val flatShaded = flatShade(positions, indices, texCoords)
                        meshes.add(PuckMesh(
                            name = name,
                            positions = flatShaded.positions,
                            normals = flatShaded.normals,
                            texCoords = flatShaded.texCoords,
                            indices = null,
                            vertexCount = flatShaded.vertexCount,
                            indexCount = 0,
                            nodeIndex = nodeIdx,
                            materialTextureIndex = material.textureIndex,
                            materialBaseColorFactor = material.baseColorFactor,
                            materialAlphaMode = material.alphaMode,
                            materialAlphaCutoff = material.alphaCutoff,
                            materialUnlit = material.unlit
                        ))
                    } else {
                        meshes.add(PuckMesh(
                            name = name,
                            positions = positions,
                            normals = rawNormals,
                            texCoords = texCoords,
                            indices = indices,
                            vertexCount = vertexCount,
                            indexCount = indexCount,
                            nodeIndex = nodeIdx,
                            materialTextureIndex = material.textureIndex,
                            materialBaseColorFactor = material.baseColorFactor,
                            materialAlphaMode = material.alphaMode,
                            materialAlphaCutoff = material.alphaCutoff,
                            materialUnlit = material.unlit
                        ))
                    }
                }
            }

            Log.d(
                TAG, "Parsed ${meshes.size} meshes, ${textureImages.size} textures, " +
                    "${animations.size} animations, ${nodes.size} nodes, " +
                    "unlit=${meshes.count { it.materialUnlit }}/${meshes.size}"
            )
            PuckScene(meshes, textureImages, animations, nodes)
        } catch (e: Exception) {
            Log.e(TAG, "Parse error: ${e.message}", e)
            null
        }
    }

    /**
     * Parent links are derived in a first pass from every node's children list, because glTF nodes
     * store only children. If two nodes list the same child, the later one becomes its parent.
     * Child indices outside the node range are ignored for parent links but kept in the children
     * array.
     */
    private fun parseNodes(nodesArr: JSONArray): List<PuckNode> {
        // First pass: compute parent indices
        val parentIndices = IntArray(nodesArr.length()) { -1 }
        for (i in 0 until nodesArr.length()) {
            val node = nodesArr.getJSONObject(i)
            val children = node.optJSONArray("children") ?: continue
            for (ci in 0 until children.length()) {
                val childIdx = children.getInt(ci)
                if (childIdx in 0 until nodesArr.length()) {
                    parentIndices[childIdx] = i
                }
            }
        }

        val nodes = mutableListOf<PuckNode>()
        for (i in 0 until nodesArr.length()) {
            val node = nodesArr.getJSONObject(i)
            val children = node.optJSONArray("children")
            val childIndices = if (children != null) {
                IntArray(children.length()) { children.getInt(it) }
            } else {
                IntArray(0)
            }

            // Missing transforms default to identity TRS, and short arrays are padded from the
            // defaults by readFloatArray.
            val t = readFloatArray(node.optJSONArray("translation"), 3, floatArrayOf(0f, 0f, 0f))
            val r = readFloatArray(node.optJSONArray("rotation"), 4, floatArrayOf(0f, 0f, 0f, 1f))
            val s = readFloatArray(node.optJSONArray("scale"), 3, floatArrayOf(1f, 1f, 1f))
            val name = node.optString("name", "node_$i")
            val localMatrix = buildTRSMatrix(t, r, s)

            nodes.add(PuckNode(
                index = i,
                name = name,
                translation = t,
                rotation = r,
                scale = s,
                defaultLocalMatrix = localMatrix,
                children = childIndices,
                parentIndex = parentIndices[i]
            ))
        }
        return nodes
    }

    /**
     * One entry is produced per image, in the same order as the images array, so a material's
     * textureIndex indexes this list directly. Images without an in-range bufferView get an empty
     * array to keep that alignment. The read moves binBuf's position.
     */
    private fun extractTextureImages(json: JSONObject, bufferViews: JSONArray, binBuf: ByteBuffer): List<ByteArray> {
        val images = json.optJSONArray("images") ?: return emptyList()
        val result = mutableListOf<ByteArray>()
        for (i in 0 until images.length()) {
            val imgObj = images.getJSONObject(i)
            val bufferViewIdx = imgObj.optInt("bufferView", -1)
            if (bufferViewIdx >= 0 && bufferViewIdx < bufferViews.length()) {
                val bv = bufferViews.getJSONObject(bufferViewIdx)
                val byteOffset = bv.optInt("byteOffset", 0)
                val byteLength = bv.getInt("byteLength")
                // A failed require throws IllegalArgumentException, which fails the whole parse
                // rather than just this image.
                require(byteOffset >= 0 && byteLength >= 0 &&
                    byteOffset.toLong() + byteLength <= binBuf.limit()) { "Image buffer view out of range" }
                val data = ByteArray(byteLength)
                binBuf.position(byteOffset)
                binBuf.get(data)
                result.add(data)
            } else {
                result.add(ByteArray(0))
            }
        }
        return result
    }

    /**
     * textureIndex is an image index, with -1 meaning none. alphaMode uses 0 for opaque, 1 for
     * mask and 2 for blend.
     */
    private class MaterialInfo(
        val textureIndex: Int,
        val baseColorFactor: FloatArray,
        val alphaMode: Int,
        val alphaCutoff: Float,
        val unlit: Boolean
    )

    /** Flat-shaded expansion of a triangle set (per-vertex face normals). */
    private class FlatShaded(
        val positions: FloatArray,
        val normals: FloatArray,
        val texCoords: FloatArray?,
        val vertexCount: Int
    )

    /**
     * Expands a triangle set into a non-indexed vertex stream where every
     * vertex of a face carries that face's geometric normal. Without indices the
     * positions are taken in order.
     */
    private fun flatShade(
        positions: FloatArray,
        indices: IntArray?,
        texCoords: FloatArray?
    ): FlatShaded {
        /**
         * Without indices the vertices are taken as 0, 1, 2 and so on up to positions.size / 3.
         * Integer division drops any trailing indices that do not complete a triangle. For
         * example, indices [0,1,2,0,2,3] over four vertices give two faces, six output vertices
         * and 18 position floats.
         */
        val tris = indices ?: IntArray(positions.size / 3) { it }
        val faceCount = tris.size / 3
        val vertexCount = faceCount * 3
        val outPositions = FloatArray(faceCount * 9)
        val outNormals = FloatArray(faceCount * 9)
        val outTexCoords = if (texCoords != null) FloatArray(faceCount * 6) else null

        var vo = 0
        for (f in 0 until faceCount) {
            val i0 = tris[f * 3]
            val i1 = tris[f * 3 + 1]
            val i2 = tris[f * 3 + 2]

            val e1x = positions[i1 * 3] - positions[i0 * 3]
            val e1y = positions[i1 * 3 + 1] - positions[i0 * 3 + 1]
            val e1z = positions[i1 * 3 + 2] - positions[i0 * 3 + 2]
            val e2x = positions[i2 * 3] - positions[i0 * 3]
            val e2y = positions[i2 * 3 + 1] - positions[i0 * 3 + 1]
            val e2z = positions[i2 * 3 + 2] - positions[i0 * 3 + 2]

            // Cross product e1 × e2, so a counter-clockwise triangle faces toward the viewer. For
            // example, (0,0,0), (1,0,0), (0,1,0) give e1 = (1,0,0), e2 = (0,1,0) and the normal
            // (0,0,1).
            var nx = e1y * e2z - e1z * e2y
            var ny = e1z * e2x - e2z * e1x
            var nz = e1x * e2y - e1y * e2x
            val len = sqrt(nx * nx + ny * ny + nz * nz)
            // A degenerate triangle has zero length and keeps a zero normal instead of dividing by
            // zero.
            if (len > 0f) {
                nx /= len
                ny /= len
                nz /= len
            }

            for (ii in intArrayOf(i0, i1, i2)) {
                outPositions[vo * 3] = positions[ii * 3]
                outPositions[vo * 3 + 1] = positions[ii * 3 + 1]
                outPositions[vo * 3 + 2] = positions[ii * 3 + 2]
                outNormals[vo * 3] = nx
                outNormals[vo * 3 + 1] = ny
                outNormals[vo * 3 + 2] = nz
                // UVs are read as two floats per source vertex, matching the TEXCOORD_0 layout.
                if (texCoords != null && outTexCoords != null) {
                    outTexCoords[vo * 2] = texCoords[ii * 2]
                    outTexCoords[vo * 2 + 1] = texCoords[ii * 2 + 1]
                }
                vo++
            }
        }
        return FlatShaded(outPositions, outNormals, outTexCoords, vertexCount)
    }

    /**
     * Resolves the material referenced by a primitive. Defaults to opaque white/no texture
     * when the primitive has no resolvable material.
     */
    private fun resolveMaterial(primitive: JSONObject, materialsArr: JSONArray?, json: JSONObject): MaterialInfo {
        // A missing, negative or out-of-range material index, or no materials array, gives
        // untextured opaque white with the default 0.5 cutoff and lit shading.
        val materialIdx = primitive.optInt("material", -1)
        if (materialIdx < 0 || materialsArr == null || materialIdx >= materialsArr.length()) {
            return MaterialInfo(-1, floatArrayOf(1f, 1f, 1f, 1f), 0, 0.5f, false)
        }
        val material = materialsArr.getJSONObject(materialIdx)
        val pbr = material.optJSONObject("pbrMetallicRoughness")

        // baseColorFactor components default to 1.0 per glTF spec
        val baseColorArr = pbr?.optJSONArray("baseColorFactor")
        // Absent components default to 1, so [0.5, 0.5] becomes [0.5, 0.5, 1, 1].
        val baseColorFactor = FloatArray(4) { i ->
            if (baseColorArr != null && i < baseColorArr.length()) baseColorArr.getDouble(i).toFloat() else 1f
        }

        val baseColorTexObj = pbr?.optJSONObject("baseColorTexture")
        val textureSourceIdx = baseColorTexObj?.optInt("index", -1) ?: -1

        // Map texture index to image index via textures array
        val texturesArr = json.optJSONArray("textures")
        // Materials reference textures and textures reference images, so this follows that
        // indirection. A texture without a source, or an out-of-range texture index, gives -1.
        val imageIndex = if (textureSourceIdx >= 0 && texturesArr != null && textureSourceIdx < texturesArr.length()) {
            texturesArr.getJSONObject(textureSourceIdx).optInt("source", -1)
        } else {
            -1
        }

        val alphaModeStr = material.optString("alphaMode", "OPAQUE")
        // Any unrecognised or absent mode maps to opaque.
        val alphaMode = when (alphaModeStr) {
            "MASK" -> 1
            "BLEND" -> 2
            else -> 0
        }
        // Unlit depends only on the extension key being present; its contents are not read.
        val unlit = material.optJSONObject("extensions")?.has("KHR_materials_unlit") == true

        return MaterialInfo(
            textureIndex = imageIndex,
            baseColorFactor = baseColorFactor,
            alphaMode = alphaMode,
            alphaCutoff = material.optDouble("alphaCutoff", 0.5).toFloat(),
            unlit = unlit
        )
    }

    // Applies the base colour texture's KHR_texture_transform (offset, rotation, scale) to the UVs
    // in place.
    private fun applyTextureTransform(uv: FloatArray, primitive: JSONObject, materialsArr: JSONArray?) {
        // Only the material's baseColorTexture transform is read, and it is applied to every UV
        // pair. Each UV is scaled first, then rotated, then offset. For example, scale (2,2),
        // rotation 0 and offset (0.5,0) turn (0.25,0.5) into (1.0,1.0).
        val materialIdx = primitive.optInt("material", -1)
        if (materialsArr == null || materialIdx < 0 || materialIdx >= materialsArr.length()) return
        val tt = materialsArr.getJSONObject(materialIdx).optJSONObject("pbrMetallicRoughness")
            ?.optJSONObject("baseColorTexture")?.optJSONObject("extensions")
            ?.optJSONObject("KHR_texture_transform") ?: return
        val offset = readFloatArray(tt.optJSONArray("offset"), 2, floatArrayOf(0f, 0f))
        val scale = readFloatArray(tt.optJSONArray("scale"), 2, floatArrayOf(1f, 1f))
        val rotation = tt.optDouble("rotation", 0.0)
        val c = cos(rotation).toFloat()
        val s = sin(rotation).toFloat()
        // With rotation π/2 the cosine is 0 and the sine is 1, so after scaling (u,v) becomes
        // (v,-u) before the offset.
        for (i in 0 until uv.size / 2) {
            val u = uv[i * 2] * scale[0]
            val v = uv[i * 2 + 1] * scale[1]
            uv[i * 2] = c * u + s * v + offset[0]
            uv[i * 2 + 1] = -s * u + c * v + offset[1]
        }
    }

    /**
     * Each animation keeps its own sampler list, which its channels index by position. The
     * duration maxTime is the largest last input time over all samplers; that is the true maximum
     * only when keyframe times ascend.
     */
    private fun parseAnimations(
        json: JSONObject,
        accessors: JSONArray,
        bufferViews: JSONArray,
        binBuf: ByteBuffer
    ): List<PuckAnimation> {
        val animationsArr = json.optJSONArray("animations") ?: return emptyList()
        val result = mutableListOf<PuckAnimation>()

        for (animIdx in 0 until animationsArr.length()) {
            val animObj = animationsArr.getJSONObject(animIdx)
            val name = animObj.optString("name", "animation_$animIdx")
            val samplersArr = animObj.getJSONArray("samplers")
            val samplers = mutableListOf<PuckAnimationSampler>()
            var maxTime = 0f

            for (smIdx in 0 until samplersArr.length()) {
                val smObj = samplersArr.getJSONObject(smIdx)
                val interpolation = smObj.optString("interpolation", "LINEAR")
                val inputAccIdx = smObj.getInt("input")
                val outputAccIdx = smObj.getInt("output")
                // An input or output accessor of unreadable type becomes an empty array instead of
                // failing the animation.
                val input = readFloatAccessor(inputAccIdx, accessors, bufferViews, binBuf) ?: FloatArray(0)
                var output = readFloatAccessor(outputAccIdx, accessors, bufferViews, binBuf) ?: FloatArray(0)

                // CUBICSPLINE output contains 3 values per keyframe: [in-tangent, value, out-tangent].
                // Extract only the value element (index 1 in each triplet) to match scalarsPerKeyframe layout.
                if (interpolation == "CUBICSPLINE" && input.isNotEmpty()) {
                    val acc = accessors.getJSONObject(outputAccIdx)
                    val outType = acc.getString("type")
                    // VEC3 and any type other than VEC4 or SCALAR count as three scalars per
                    // keyframe.
                    val scalarsPerKeyframe = when (outType) {
                        "VEC4" -> 4
                        "SCALAR" -> 1
                        else -> 3
                    }
                    // Total output size should be (tangentIn + value + tangentOut) = 3 * keyframes * scalarsPerKeyframe
                    val expectedRaw = input.size * 3 * scalarsPerKeyframe
                    // For example, two VEC3 keyframes have 18 raw floats and yield 6; keyframe 1's
                    // value starts at (1*3+1)*3 = 12. If the size does not match, output is left
                    // raw with tangents included.
                    if (output.size == expectedRaw) {
                        val extracted = FloatArray(input.size * scalarsPerKeyframe)
                        for (ki in input.indices) {
                            val srcOffset = (ki * 3 + 1) * scalarsPerKeyframe  // index 1 = value
                            val dstOffset = ki * scalarsPerKeyframe
                            System.arraycopy(output, srcOffset, extracted, dstOffset, scalarsPerKeyframe)
                        }
                        output = extracted
                    }
                }

                if (input.isNotEmpty()) {
                    maxTime = maxOf(maxTime, input.last())
                }
                samplers.add(PuckAnimationSampler(input, output, interpolation))
            }

            val channelsArr = animObj.getJSONArray("channels")
            val channels = mutableListOf<PuckAnimationChannel>()
            for (chIdx in 0 until channelsArr.length()) {
                val chObj = channelsArr.getJSONObject(chIdx)
                val target = chObj.getJSONObject("target")
                val targetNode = target.optInt("node", -1)
                val path = target.getString("path")
                // Channels without a node, or targeting anything other than translation, rotation
                // or scale (such as morph weights), are dropped. The sampler index is stored
                // unchecked.
                if (targetNode >= 0 && path in listOf("translation", "rotation", "scale")) {
                    channels.add(PuckAnimationChannel(
                        samplerIndex = chObj.getInt("sampler"),
                        targetNode = targetNode,
                        targetPath = path
                    ))
                }
            }

            result.add(PuckAnimation(name, channels, samplers, maxTime))
        }
        return result
    }

    /**
     * Matrices are column-major as android.opengl.Matrix expects, so translation goes in elements
     * 12–14. The result is T·(R·S), so a vertex is scaled first, then rotated, then translated.
     */
    internal fun buildTRSMatrix(t: FloatArray, r: FloatArray, s: FloatArray): FloatArray {
        val transMat = identityMatrix()
        transMat[12] = t[0]; transMat[13] = t[1]; transMat[14] = t[2]

        val rotMat = quaternionToMatrix(r[0], r[1], r[2], r[3])

        val scaleMat = identityMatrix()
        scaleMat[0] = s[0]; scaleMat[5] = s[1]; scaleMat[10] = s[2]

        val rsMat = FloatArray(16)
        Matrix.multiplyMM(rsMat, 0, rotMat, 0, scaleMat, 0)
        val result = FloatArray(16)
        Matrix.multiplyMM(result, 0, transMat, 0, rsMat, 0)
        return result
    }

    // Normalize the quaternion before conversion to prevent non-unit quaternions from
    // producing scaled rotation matrices.
    internal fun quaternionToMatrix(x: Float, y: Float, z: Float, w: Float): FloatArray {
        // A zero quaternion divides by 1 instead, and every product below is zero, giving the
        // identity matrix.
        val len = sqrt(x * x + y * y + z * z + w * w)
        val norm = if (len > 0f) len else 1f
        val nx = x / norm; val ny = y / norm; val nz = z / norm; val nw = w / norm

        val xx = nx * nx; val yy = ny * ny; val zz = nz * nz
        val xy = nx * ny; val xz = nx * nz; val yz = ny * nz
        val wx = nw * nx; val wy = nw * ny; val wz = nw * nz
        // Column-major: each row of four literals below is one column of the rotation matrix.
        return floatArrayOf(
            1f - 2f * (yy + zz), 2f * (xy + wz), 2f * (xz - wy), 0f,
            2f * (xy - wz), 1f - 2f * (xx + zz), 2f * (yz + wx), 0f,
            2f * (xz + wy), 2f * (yz - wx), 1f - 2f * (xx + yy), 0f,
            0f, 0f, 0f, 1f
        )
    }

    internal fun identityMatrix() = floatArrayOf(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Missing trailing entries come from def and extra source entries are ignored. An absent array
     * returns a copy, so callers never share def.
     */
    private fun readFloatArray(src: JSONArray?, size: Int, def: FloatArray): FloatArray {
        if (src == null) return def.copyOf()
        return FloatArray(size) { i -> if (i < src.length()) src.getDouble(i).toFloat() else def[i] }
    }

    /**
     * Returns 0 for unknown component types, which readFloatAccessor treats as unsupported.
     */
    private fun componentByteSize(ct: Int) = when (ct) {
        BYTE, UNSIGNED_BYTE -> 1
        SHORT, UNSIGNED_SHORT -> 2
        UNSIGNED_INT, FLOAT -> 4
        else -> 0
    }

    // Reads one component, applying glTF normalization to signed and unsigned 8/16-bit types.
    private fun readComponentAsFloat(bin: ByteBuffer, ct: Int, normalized: Boolean): Float {
        return when (ct) {
            // Normalized signed values divide by the largest positive value and clamp at -1, so
            // byte -128 gives -1 rather than about -1.008. Normalized unsigned short 65535 gives
            // 1.0. UNSIGNED_INT and FLOAT are never normalized.
            BYTE -> { val v = bin.get().toFloat(); if (normalized) max(v / 127f, -1f) else v }
            UNSIGNED_BYTE -> { val v = (bin.get().toInt() and 0xFF).toFloat(); if (normalized) v / 255f else v }
            SHORT -> { val v = bin.short.toFloat(); if (normalized) max(v / 32767f, -1f) else v }
            UNSIGNED_SHORT -> { val v = (bin.short.toInt() and 0xFFFF).toFloat(); if (normalized) v / 65535f else v }
            UNSIGNED_INT -> bin.int.toFloat()
            FLOAT -> bin.float
            else -> 0f
        }
    }

    /**
     * Returns null for an unknown type or component type. An accessor without a bufferView yields
     * count × components zeros. For example, a VEC3 FLOAT accessor with count 4 and default stride
     * 12 reads bytes off through off + 47.
     */
    private fun readFloatAccessor(
        idx: Int, accessors: JSONArray, bufferViews: JSONArray, bin: ByteBuffer
    ): FloatArray? {
        val acc = accessors.getJSONObject(idx)
        val count = acc.getInt("count")
        val ct = acc.getInt("componentType")
        val normalized = acc.optBoolean("normalized", false)
        val comps = when (acc.getString("type")) {
            "SCALAR" -> 1; "VEC2" -> 2; "VEC3" -> 3; "VEC4" -> 4; "MAT4" -> 16
            else -> return null
        }
        val bps = componentByteSize(ct)
        if (bps == 0) return null
        require(count >= 0) { "Invalid accessor count: $count" }

        val bvIdx = acc.optInt("bufferView", -1)
        val bv = if (bvIdx >= 0) bufferViews.getJSONObject(bvIdx) else null
        // The byte offsets of the bufferView and the accessor add together.
        val off = (bv?.optInt("byteOffset", 0) ?: 0) + acc.optInt("byteOffset", 0)
        val stride = bv?.optInt("byteStride", bps * comps) ?: (bps * comps)
        if (bv != null) requireInBuffer(bin, off, count, stride, bps * comps)

        val result = FloatArray(count * comps)
        if (bv != null) {
            for (v in 0 until count) {
                // Seeking to each element's start lets interleaved bufferViews, whose stride
                // exceeds the element size, be read correctly.
                bin.position(off + v * stride)
                for (c in 0 until comps) {
                    result[v * comps + c] = readComponentAsFloat(bin, ct, normalized)
                }
            }
        }
        return result
    }

    // Ensures that count elements of elementSize bytes at off with the given stride lie within bin.
    private fun requireInBuffer(bin: ByteBuffer, off: Int, count: Int, stride: Int, elementSize: Int) {
        // The end is computed as a Long so that a large count times stride cannot wrap an Int. For
        // example, off 8, count 3, stride 12 and element size 12 give an end of 44. A count of 0
        // needs no bytes.
        require(count >= 0 && off >= 0 && stride >= 0) { "Invalid accessor layout" }
        if (count == 0) return
        val end = off.toLong() + (count - 1).toLong() * stride + elementSize
        require(end <= bin.limit()) { "Accessor exceeds buffer" }
    }

    // Honours byteStride on index accessors instead of assuming tightly packed data.
    private fun readIndexAccessor(
        idx: Int, accessors: JSONArray, bufferViews: JSONArray, bin: ByteBuffer
    ): IntArray? {
        // The bufferView is required, and getInt throws without it, failing the parse. Indices are
        // not checked against the vertex count here; an out-of-range index fails later inside
        // flatShade or wherever the mesh is used.
        val acc = accessors.getJSONObject(idx)
        val bv = bufferViews.getJSONObject(acc.getInt("bufferView"))
        val ct = acc.getInt("componentType")
        val bps = when (ct) {
            UNSIGNED_BYTE -> 1
            UNSIGNED_SHORT -> 2
            UNSIGNED_INT -> 4
            else -> return null
        }
        val off = bv.optInt("byteOffset", 0) + acc.optInt("byteOffset", 0)
        val count = acc.getInt("count")
        val stride = bv.optInt("byteStride", bps)
        requireInBuffer(bin, off, count, stride, bps)
        // Byte and short indices are masked so values above the signed range stay positive, for
        // example short 0xFFFF becomes 65535.
        return IntArray(count) { i ->
            bin.position(off + i * stride)
            when (ct) {
                UNSIGNED_BYTE -> bin.get().toInt() and 0xFF
                UNSIGNED_SHORT -> bin.short.toInt() and 0xFFFF
                else -> bin.int
            }
        }
    }
}
