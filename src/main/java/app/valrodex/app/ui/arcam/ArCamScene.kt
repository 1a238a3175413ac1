package app.valrodex.app.ui.arcam

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.tan

/**
 * Warstwa renderu AR-CAM: czysta matematyka sceny 3D -> wielokaty na ekranie. Bez zadnego
 * odwolania do Androida - tylko `kotlin.math`.
 *
 * Uklad sceny: (wschod, gora, poludnie), urzadzenie w punkcie (0,0,0) na wysokosci oczu.
 * Pozycje celow podaje sie w METRACH od urzadzenia.
 */
object ArCamScene {

  /** Jeden prostopadloscian celu: srodek (`cx` = wschod, `cy` = gora, `cz` = polnoc) w metrach
   *  wzgledem pozycji celu, wymiary `sx, sy, sz` w metrach, kolor `#rrggbb`. */
  data class Box(val cx: Double, val cy: Double, val cz: Double, val sx: Double, val sy: Double, val sz: Double, val colorHex: String)

  /** Cel gotowy do projekcji: pozycja w metrach od urzadzenia + lista prostopadloscianow. */
  data class Target(val name: String, val northM: Double, val eastM: Double, val boxes: List<Box>)

  /** Pola kamery potrzebne do rzutu - pionowy kat widzenia w stopniach + rozmiar podgladu w px.
   *  `eyeHeightM` - wysokosc oczu nad ziemia w metrach. */
  data class Camera(val verticalFovDeg: Double, val widthPx: Float, val heightPx: Float, val eyeHeightM: Double = EYE_HEIGHT_M)

  /** Jeden zrzutowany punkt wielokata (piksele ekranu). */
  data class Vec2(val x: Float, val y: Float)

  /** Odcieniowanie scianki: gora rozjasniona, boki przyciemnione, przod/tyl w kolorze bazowym. */
  enum class Tone { TOP, SIDE, FRONT }

  /** Jeden wielokat ekranowy gotowy do narysowania. */
  data class Poly(val pts: List<Vec2>, val hex: String, val tone: Tone, val depth: Double)

  /** Wynik jednego przejscia renderera - kolejnosc rysowania (`polys`, daleki->bliski) oraz
   *  podsumowanie pod UI (ile celow widac i jak daleko jest najblizszy). */
  data class Frame(val polys: List<Poly>, val markers: Int, val nearestM: Double?)

  // --- model jednego prostopadloscianu (indeksy wierzcholkow: bit0=+sz, bit1=+sy, bit2=+sx) ---

  private class Face(val corners: List<Int>, val tone: Tone)

  private val FACES: List<Face> = listOf(
    Face(listOf(2, 3, 7, 6), Tone.TOP),   // +Y gora
    Face(listOf(0, 1, 5, 4), Tone.SIDE),  // -Y dol
    Face(listOf(4, 5, 7, 6), Tone.SIDE),  // +X
    Face(listOf(0, 1, 3, 2), Tone.SIDE),  // -X
    Face(listOf(1, 3, 7, 5), Tone.FRONT), // +Z
    Face(listOf(0, 2, 6, 4), Tone.FRONT), // -Z
  )

  /** Konwertuje lat/lng na metry od punktu (`lat0`, `lng0`): para (polnoc, wschod),
   *  w przyblizeniu lokalnie plaskim. */
  fun offsetMeters(lat0: Double, lng0: Double, lat: Double, lng: Double): Pair<Double, Double> {
    val north = (lat - lat0) * METERS_PER_DEG_LAT
    /**
     * A degree of longitude shrinks with cos(lat0). At lat0 = 60° one degree east is about 111320
     * * 0.5 = 55660 m.
     */
    val east = (lng - lng0) * METERS_PER_DEG_LAT * cos(lat0 * PI / 180)
    return north to east
  }

  /** Domyslny zasieg rysowania celow, metry. */
  const val MAX_DISTANCE_M = 120.0

  /** Wysokosc oczu nad ziemia, metry. Scena jest przesuwana o minus wysokosc oczu,
   *  zeby kamera sama byla w (0,0,0). */
  const val EYE_HEIGHT_M = 1.65

  /** Domyslny pionowy kat widzenia, stopnie. */
  const val DEFAULT_VERTICAL_FOV_DEG: Double = 65.0

  const val METERS_PER_DEG_LAT = 111_320.0
  const val TOP_LIGHTEN = 0.18
  const val SIDE_DARKEN = 0.14
  private const val NEAR_M = 0.30

  /**
   * Macierz obrotu urzadzenie->swiat (wiersze: wschod, polnoc, gora) przestawiona na osie
   * sceny (wschod, gora, poludnie).
   */
  fun worldRotationFromDevice(deviceToWorld: FloatArray): FloatArray {
    require(deviceToWorld.size >= 9) { "macierz obrotu musi mie\u0107 9 liczb" }
    // The output rows are east, up and then south, where south is the negated north row.
    return floatArrayOf(
      deviceToWorld[0], deviceToWorld[1], deviceToWorld[2],
      deviceToWorld[6], deviceToWorld[7], deviceToWorld[8],
      -deviceToWorld[3], -deviceToWorld[4], -deviceToWorld[5],
    )
  }

  /** `#rrggbb` rozjasniony ku bieli o [amount] (clamp 0..1). */
  fun lighten(hex: String, amount: Double): String = mixHex(hex, 255, amount)

  /** Przeciwienstwo [lighten] - ciemnieje ku czerni. */
  fun darken(hex: String, amount: Double): String = mixHex(hex, 0, amount)

  /**
   * Rysuje klatke: macierz obrotu urzadzenia -> scena zrzutowana na ekran. Pomija cele dalsze
   * niz [maxDistanceM] oraz te, ktorych zaden wierzcholek nie trafia w ekran.
   */
  fun frame(camera: Camera, rotation: FloatArray, targets: List<Target>, maxDistanceM: Double = MAX_DISTANCE_M): Frame {
    if (camera.widthPx <= 0f || camera.heightPx <= 0f) return Frame(emptyList(), 0, null)
    if (camera.verticalFovDeg <= 1.0 || camera.verticalFovDeg >= 179.0) return Frame(emptyList(), 0, null)
    if (rotation.size < 9 || rotation.any { it.isNaN() }) return Frame(emptyList(), 0, null)

    // This is the half-angle tangent. At 65° it is tan(32.5°) ≈ 0.637, and for a 1080x1920 preview
    // tanH ≈ 0.637 * 0.5625 ≈ 0.358.
    val tanV = tan(camera.verticalFovDeg / 2 * PI / 180)
    val tanH = tanV * (camera.widthPx / camera.heightPx)
    // For a rotation matrix the transpose is the inverse, so rt maps scene axes into device axes.
    val rt = transpose(rotation)
    val polys = ArrayList<Poly>(64)
    var nearest: Double? = null
    var markers = 0
    for (target in targets) {
      // The range check uses horizontal distance only and ignores height. A target at exactly
      // maxDistanceM is kept.
      val dist = hypot(target.northM, target.eastM)
      if (dist > maxDistanceM) continue
      val targetPolys = ArrayList<Poly>(12)
      if (projectTarget(target, camera, rt, tanH, tanV, targetPolys) == 0) continue
      // Only projected corners are tested, so a target counts as visible only when at least one
      // corner lands inside the preview.
      val onScreen = targetPolys.any { poly ->
        poly.pts.any { it.x in 0f..camera.widthPx && it.y in 0f..camera.heightPx }
      }
      if (!onScreen) continue
      polys.addAll(targetPolys)
      markers++
      if (nearest == null || dist < nearest) nearest = dist
    }
    // Painter's order: the largest average depth is drawn first. No faces are culled, so nearer
    // faces of the same box cover the hidden ones.
    polys.sortByDescending { it.depth }
    return Frame(polys, markers, nearest)
  }

  /**
   * Dodaje sciany prostopadloscianow celu do [out]. Prostopadloscian, ktorego srodek albo
   * ktorykolwiek wierzcholek jest blizej niz [NEAR_M] przed kamera, jest pomijany.
   * Zwraca liczbe dodanych scian.
   */
  private fun projectTarget(target: Target, camera: Camera, rt: FloatArray, tanH: Double, tanV: Double, out: MutableList<Poly>): Int {
    val east = target.eastM
    val south = -target.northM
    // The ground sits at minus eye height, so with the default a box with cy = 0 is centred 1.65 m
    // below the camera.
    val up = -camera.eyeHeightM
    var count = 0
    boxes@ for (box in target.boxes) {
      val centerE = east + box.cx
      val centerU = up + box.cy
      val centerS = south - box.cz
      // The device looks along its own -Z, so depth is the negated Z. A box whose centre is behind
      // the near plane is skipped before any corner is computed.
      if (-toDevice(rt, centerE, centerU, centerS)[2] < NEAR_M) continue
      val screen = arrayOfNulls<Vec2>(8)
      val depths = DoubleArray(8)
      for (i in 0 until 8) {
        val dx = (if ((i and 4) != 0) box.sx else -box.sx) / 2
        val dy = (if ((i and 2) != 0) box.sy else -box.sy) / 2
        val dz = if ((i and 1) != 0) box.sz / 2 else -box.sz / 2
        val dev = toDevice(rt, centerE + dx, centerU + dy, centerS + dz)
        val depth = -dev[2]
        // A corner closer than NEAR_M drops the whole box rather than clipping it, which keeps the
        // division by depth in toScreen away from zero and negative values.
        if (depth < NEAR_M) continue@boxes
        screen[i] = toScreen(dev, depth, camera, tanH, tanV)
        depths[i] = depth
      }
      for (face in FACES) {
        // Every entry of screen is set here, because a rejected corner abandons the box, so the
        // fallback point is never drawn.
        val pts = face.corners.map { screen[it] ?: Vec2(0f, 0f) }
        val depth = face.corners.sumOf { depths[it] } / face.corners.size
        val hex = when (face.tone) {
          Tone.TOP -> lighten(box.colorHex, TOP_LIGHTEN)
          Tone.SIDE -> darken(box.colorHex, SIDE_DARKEN)
          Tone.FRONT -> box.colorHex
        }
        out.add(Poly(pts, hex, face.tone, depth))
        count++
      }
    }
    return count
  }

  /** Punkt sceny (wschod, gora, poludnie) -> uklad urzadzenia. */
  private fun toDevice(rt: FloatArray, e: Double, u: Double, s: Double): DoubleArray = doubleArrayOf(
    rt[0] * e + rt[1] * u + rt[2] * s,
    rt[3] * e + rt[4] * u + rt[5] * s,
    rt[6] * e + rt[7] * u + rt[8] * s,
  )

  /** Rzut pinhole punktu urzadzenia na piksele ekranu (y w dol). */
  private fun toScreen(dev: DoubleArray, depth: Double, camera: Camera, tanH: Double, tanV: Double): Vec2 {
    val nx = dev[0] / depth / tanH
    val ny = dev[1] / depth / tanV
    val x = (nx + 1.0) / 2.0 * camera.widthPx
    val y = (1.0 - (ny + 1.0) / 2.0) * camera.heightPx
    return Vec2(x.toFloat(), y.toFloat())
  }

  private fun transpose(m: FloatArray): FloatArray = floatArrayOf(
    m[0], m[3], m[6],
    m[1], m[4], m[7],
    m[2], m[5], m[8],
  )

  /** Miesza kazdy kanal `#rrggbb` z wartoscia [target] w proporcji [amount] (clamp 0..1). */
  private fun mixHex(hex: String, target: Int, amount: Double): String {
    val s = hex.trim().removePrefix("#")
    // Input with fewer than six characters comes back unchanged. Non-hex digits make toInt(16)
    // throw, and characters after the sixth are ignored.
    if (s.length < 6) return hex
    val t = amount.coerceIn(0.0, 1.0)
    // The result is truncated, not rounded. For example, c = 100, target 255 and t = 0.18 give
    // 127.9, which becomes 127.
    fun ch(c: Int): Int = (c + (target - c) * t).toInt().coerceIn(0, 255)
    val r = s.substring(0, 2).toInt(16)
    val g = s.substring(2, 4).toInt(16)
    val b = s.substring(4, 6).toInt(16)
    return String.format("#%02X%02X%02X", ch(r), ch(g), ch(b))
  }
}
