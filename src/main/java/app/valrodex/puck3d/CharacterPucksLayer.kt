package app.valrodex.puck3d

import android.content.Context
import android.util.Log

import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.settings.TravelMode

import com.mapbox.bindgen.Value
import com.mapbox.maps.LayerPosition
import com.mapbox.maps.MapView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Warstwa 3D ludzików na mapie Mapboxa.
 *
 * Trzyma modele GPU (dedupe po [modelKey]), sloty pionków (klucz → slot)
 * i dołącza/usuwa customową warstwę stylu.
 */
class CharacterPucksLayer(
    private val mapView: MapView,
    private val limits: PuckLimits = PuckLimits(5, 8, 5),
    private val layerId: String = DEFAULT_LAYER_ID,
    /** Gdy dano [MarkerRepaintTick] — triggerRepaint() idzie przez jego request(). */
    private val repaintTick: MarkerRepaintTick? = null,
    private val ownScreenHeightPx: Double = 0.0,
) {
    private val host = CharacterPucksLayerHost()

    // Modele GPU dedupowane po kluczu wyglądu i sposobu poruszania. Mutex, by ten sam
    // model nie dekodował się równolegle.
    private val models = HashMap<String, PuckModel>()
    private val modelMutex = Mutex()

    // Grupy pionków (bez OWN) ustawiane przez setGroup.
    private val groups = HashMap<PuckKind, List<PuckSpec>>()

    // Aktywne sloty (key → slot) — przetrwają kolejne refresh().
    private val slotByKey = HashMap<String, PuckSlot>()

    // Wygląd wg klucza modelu — potrzebny, by rozwiązać model w refresh().
    private val appearanceByKey = HashMap<String, CharacterAppearance>()

    private var pushed: List<PuckSlot> = emptyList()
    private var lastRevision = Int.MIN_VALUE

    // Stan pionka MOJEGO, przenoszony na nowy slot przy zmianie modelu.
    private var ownAppearance: CharacterAppearance? = null
    private var ownRide: TravelMode = TravelMode.FOOT
    private var ownEmote: PuckEmoteFrame? = null
    private var ownFollowCamera = false
    private var ownWalking = false
    private var ownVisible = true

    // Slot własny — stały klucz "valrodex-puck", przeżywa zmianę modelu.
    private var ownSlot: PuckSlot? = null

    /** Uchwyt do własnego pionka (pozycja, kierunek, chodzenie). */
    val own: PuckHandle = object : PuckHandle {
        override fun updatePosition(lng: Double, lat: Double) {
            ownSlot?.updatePosition(lng, lat)
        }

        override fun setHeading(headingDeg: Float) {
            ownSlot?.setHeading(headingDeg)
        }

        override fun setWalking(on: Boolean) {
            // Stored as well as applied so that a slot rebuilt by setOwnAppearance gets the same
            // state.
            ownWalking = on
            ownSlot?.applyWalking(on)
        }

        override fun setEmoteFrame(frame: PuckEmoteFrame?) {
            ownEmote = frame
            ownSlot?.setEmoteFrame(frame)
            // Ask the native MapView to render a new frame only while the emote is active.
            if (frame?.isActive == true) mapView.mapboxMap.triggerRepaint()
        }

        override fun setFollowCamera(enabled: Boolean) {
            ownFollowCamera = enabled
            ownSlot?.applyFollowCamera(enabled)
            mapView.mapboxMap.triggerRepaint()
        }

        override fun setVisible(visible: Boolean) {
            ownVisible = visible
            ownSlot?.visible = visible
            mapView.mapboxMap.triggerRepaint()
        }

        override fun setLightPreset(name: String) = host.setLightPreset(name)
    }

    // Odmalowanie zawsze na wątku widoku; z [MarkerRepaintTick] — przez jego request().
    private fun repaintRunnable(): Runnable {
        val tick = repaintTick
        return Runnable {
            // With a tick, the repaint goes through request(), which decides if and when it runs.
            // In both cases triggerRepaint runs on the view's thread.
            if (tick != null) tick.request { mapView.post { mapView.mapboxMap.triggerRepaint() } }
            else mapView.post { mapView.mapboxMap.triggerRepaint() }
        }
    }

    /**
     * Przygotowuje pionek MÓJ i dorzuca warstwę custom do stylu (wcześniejszą warstwę
     * o tym samym id usuwa), po czym ustawia jej slot na `top`.
     */
    suspend fun install() {
        // The own puck is built before the layer is added, keeping any appearance set earlier and
        // using the default otherwise.
        setOwnAppearance(ownAppearance ?: CharacterAppearance.default, ownRide)
        host.repaintCallback = repaintRunnable()
        mapView.mapboxMap.getStyle { style ->
            if (style.styleLayerExists(layerId)) {
                style.removeStyleLayer(layerId)
            }
            val result = style.addStyleCustomLayer(layerId, host, LayerPosition(null, null, null))
            if (result.isError) {
                Log.e(TAG, "addStyleCustomLayer failed: ${result.error}")
                // On failure, the slot property and the repaint are skipped.
                return@getStyle
            }
            val value = Value.valueOf("top")
            // Places the custom layer in the style's "top" slot.
            style.setStyleLayerProperty(layerId, "slot", value)
            mapView.mapboxMap.triggerRepaint()
        }
    }

    /**
     * Tworzy (lub wymienia) pionek MÓJ pod stałym kluczem "valrodex-puck", przenosząc
     * pozycję, kierunek i stan poprzedniego slotu.
     */
    suspend fun setOwnAppearance(appearance: CharacterAppearance, travelMode: TravelMode = TravelMode.FOOT) {
        // Appearance and ride are stored only once the model resolves. If resolving fails, the old
        // slot stays on screen and the stored values keep the old ones.
        if (ownAppearance == appearance && ownRide == travelMode && ownSlot != null) return
        val model = resolveModel(mapView.context, appearance, travelMode) ?: run {
            Log.e(TAG, "Nie udało się przygotować modelu pionka — ludzik nie wróci")
            return
        }
        ownAppearance = appearance
        ownRide = travelMode
        ownSlot = PuckSlot(
            key = "valrodex-puck",
            kind = PuckKind.OWN,
            model = model,
            lng = ownSlot?.lng ?: 0.0,
            lat = ownSlot?.lat ?: 0.0,
            // Kierunek przeżywa zmianę modelu.
            heading = ownSlot?.headingTargetDeg,
            hasPosition = ownSlot?.hasPosition ?: false,
            screenHeightPx = ownScreenHeightPx,
        ).also { slot ->
            slot.applyWalking(ownWalking)
            // The new slot starts in default state; the stored own state is applied to it here.
            slot.applyRide(travelMode)
            slot.applyFollowCamera(ownFollowCamera)
            slot.visible = ownVisible
            slot.setEmoteFrame(ownEmote)
        }
        pushOwn()
    }

    /** Wysyła do hosta sam pionek MÓJ (o ile już jest). */
    fun pushOwn() {
        val slot = ownSlot ?: return
        // This pushes only the own slot, so the host shows no other pucks until the next refresh
        // pushes them again.
        pushed = listOf(slot)
        host.setSlots(pushed)
        mapView.mapboxMap.triggerRepaint()
    }

    /**
     * Zastępuje grupę [kind] pełną listą specs. [appearances] (klucz → wygląd) dopisuje
     * się do znanych wyglądów. Grupa OWN jest ignorowana — pionek MÓJ idzie przez
     * [setOwnAppearance].
     */
    fun setGroup(
        kind: PuckKind,
        specs: List<PuckSpec>,
        appearances: Map<String, CharacterAppearance> = emptyMap(),
    ) {
        if (kind == PuckKind.OWN) return
        groups[kind] = specs
        if (appearances.isNotEmpty()) appearanceByKey.putAll(appearances)
    }

    /** Uchwyt pozy pionka [key]; null, gdy pionka brak wśród slotów. */
    fun poseSink(key: String): PuckPoseSink? = slotByKey[key]

    /**
     * Przelicza pulę i paruje pionki ze slotami. Deduplikuje modele GPU po
     * [PuckSpec.modelKey]; pomija pionki, których model jeszcze się nie rozwiązał.
     */
    suspend fun refresh() {
        val plan = PuckBatchPlan.of(
            own = ownSpec(),
            nearby = groups[PuckKind.NEARBY].orEmpty(),
            lobby = groups[PuckKind.LOBBY].orEmpty(),
            npc = groups[PuckKind.NPC].orEmpty(),
            limits = limits,
        )

        // 1) Rozwiąż brakujące modele, dla których znamy wygląd.
        for (modelKey in plan.map { it.modelKey }.distinct()) {
            // An empty model key is never resolved; such specs are skipped when pairing.
            if (modelKey.isEmpty() || models.containsKey(modelKey)) continue
            val appearance = appearanceByKey[modelKey] ?: continue
            val mode = TravelMode.values().firstOrNull {
                CharacterPucksLayer.modelKey(appearance, it) == modelKey
            } ?: TravelMode.FOOT
            resolveModel(mapView.context, appearance, mode)
        }

        // 2) Sparuj spec → slot i zaktualizuj stan.
        val usedSlots = ArrayList<PuckSlot>(plan.size)
        val touchedKeys = HashSet<String>(plan.size * 2)
        // The own slot goes in under its fixed key so the plan entry built by ownSpec pairs with
        // this exact slot.
        val ownSlot = ownSlot
        if (ownSlot != null) slotByKey["valrodex-puck"] = ownSlot
        var dirty = false
        for (spec in plan) {
            // A spec whose model is not built yet gets no slot this round. Its old slot becomes
            // stale and is dropped below.
            val model = models[spec.modelKey] ?: continue
            var slot = slotByKey[spec.key]
            // Models are compared by identity. A rebuilt model for the same key gets a fresh slot,
            // which keeps only hasPosition from the old one.
            if (slot == null || slot.model !== model) {
                slot = PuckSlot(
                    spec.key, spec.kind, model, spec.lng, spec.lat,
                    heading = spec.heading,
                    hasPosition = slot?.hasPosition ?: false,
                ).also {
                    it.applyWalking(spec.walking)
                    it.applyFollowCamera(spec.followCamera)
                }
                dirty = true
            }
            // The own puck's position and walking state come from the own handle. Its spec was
            // read back from the slot, so writing it again would add nothing.
            if (spec.kind != PuckKind.OWN) {
                slot.updatePosition(spec.lng, spec.lat)
                spec.heading?.let { slot.setHeading(it) }
                slot.applyWalking(spec.walking)
            }
            slot.applyFollowCamera(spec.followCamera)
            usedSlots += slot
            touchedKeys += spec.key
        }
        // The own key is never evicted, even when the plan leaves it out.
        val staleKeys = slotByKey.keys.filter { it !in touchedKeys && it != "valrodex-puck" }
        if (staleKeys.isNotEmpty()) {
            staleKeys.forEach(slotByKey::remove)
            dirty = true
        }
        for (slot in usedSlots) {
            slotByKey[slot.key] = slot
        }

        val revision = PuckBatchPlan.revision(plan)
        // The host is updated only when a slot was created or dropped, the plan revision moved, or
        // the count changed. Position updates reach the slots without a new push.
        if (dirty || revision != lastRevision || usedSlots.size != pushed.size) {
            lastRevision = revision
            pushed = usedSlots
            host.setSlots(usedSlots)
            mapView.mapboxMap.triggerRepaint()
        }
    }

    /** Status (sloty, modele w GPU, cache). */
    fun stats(): String =
        "ludziki=${host.slotCount()} modele_gpu=${host.gpuModelCount()} cache=(${PuckGlbCache.stats()})"

    /** Czyści sloty i wyrzuca warstwę ze stylu. */
    fun detach() {
        // Built models and the own slot are kept, so a later install reuses them without
        // rebuilding.
        slotByKey.clear()
        pushed = emptyList()
        host.setSlots(emptyList())
        val style = mapView.mapboxMap.getStyle()
        if (style != null && style.styleLayerExists(layerId)) {
            style.removeStyleLayer(layerId)
        }
        mapView.mapboxMap.triggerRepaint()
    }

    /** Pionek MÓJ jako [PuckSpec] do puli — `null`, dopóki nie ma slotu. */
    private fun ownSpec(): PuckSpec? {
        val slot = ownSlot ?: return null
        return PuckSpec(
            key = slot.key,
            kind = PuckKind.OWN,
            lng = slot.lng,
            lat = slot.lat,
            heading = slot.headingTargetDeg,
            modelKey = slot.model.id,
            walking = ownWalking,
            followCamera = ownFollowCamera,
        )
    }

    // Scena budowana w tle (Dispatchers.Default) pod mutexem; wynik trafia do [models].
    private suspend fun resolveModel(
        context: Context,
        appearance: CharacterAppearance,
        travelMode: TravelMode = TravelMode.FOOT,
    ): PuckModel? {
        val key = modelKey(appearance, travelMode)
        // This first lookup runs without the lock, so a cached model returns without waiting on a
        // build for another key.
        models[key]?.let { return it }
        // Recorded before building so that refresh can resolve this key again from its appearance.
        appearanceByKey[key] = appearance
        return modelMutex.withLock {
            // Checked again under the lock because another coroutine may have built this key while
            // this one waited.
            models[key]?.let { return@withLock it }
            val scene = withContext(Dispatchers.Default) {
                PuckGlbCache.scene(context, appearance, travelMode)
            } ?: return@withLock null
            PuckModel(key, scene).also { built -> models[key] = built }
        }
    }

    companion object {
        private const val TAG = "CharacterPucksLayer"
        const val DEFAULT_LAYER_ID = "valrodex-character-pucks"

        /**
         * Klucz modelu dla wyglądu i sposobu poruszania: znormalizowany wygląd,
         * a przy jeździe pojazdem dopisek `|nazwa trybu`.
         */
        fun modelKey(appearance: CharacterAppearance, travelMode: TravelMode = TravelMode.FOOT): String {
            val key = appearance.normalized().toString()
            // Non-vehicle modes share the bare appearance key, so they share one model. A vehicle
            // mode adds "|" plus the enum name, giving a separate model.
            return if (travelMode.ridesVehicle) "$key|${travelMode.name}" else key
        }
    }
}
