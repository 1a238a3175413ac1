package app.valrodex.app.ui.map.npc

import app.valrodex.core.geo.LatLng
import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.model.NpcBotRouteDto
import kotlin.math.abs

/**
 * Reżyser ruchu i dotyku NPC: cache tras po `routeVersion`, pozycje
 * dead-reckoning po trasach ([NpcRoute]) oraz co klatkę pozycje dla sinka
 * i cele dotyku ([NpcTapCandidate]) z wysokością modelu w px dla bieżącego
 * zoom/pitch.
 *
 * Pozycja planowana to `routeOffsetMeters` z ostatniej synchronizacji plus
 * `speedMps` × czas od niej. Faza wyświetlana dogania planowaną przez
 * ograniczoną korektę prędkości; przy dużym rozjeździe przeskakuje do niej.
 * Bez trasy, z nieaktualną trasą lub bez kotwicy — pozycja z danych bota.
 *
 * Liczbę śledzonych botów ogranicza [maxBots].
 */
class NpcWalkDirector(private val maxBots: Int = 5) {

    private class BotState(val code: String) {
        var dto: NpcBotDto = NpcBotDto(code)
        var route: NpcRoute? = null
        var phaseM = 0.0
        var phaseAtMs = 0L
        var hasPhase = false
        /** Ostatnia kotwica planowanej pozycji z backendu. */
        var anchorMs = 0L
        var anchorPhaseM = 0.0
        var hasAnchor = false
        /** Wypełniany co klatkę przez [tick] — cel dotyku ([tapTargets]). */
        val tap = NpcTapCandidate(code)
    }

    private val states = LinkedHashMap<String, BotState>()

    /** Wypełniana wyłącznie przez [tick]; recyklowane obiekty, bez alokacji w klatce. */
    private val tapList = ArrayList<NpcTapCandidate>(maxBots)
    /** Cele dotyku po ostatnim [tick]. */
    val tapTargets: List<NpcTapCandidate> get() = tapList

    /** Liczba botów z wczytaną trasą. */
    val routedCount: Int get() = states.values.count { it.route != null }

    /**
     * Uzgodnienie po odpowiedzi pollingu: trzymaj tylko aktywne instancje
     * (maks. [maxBots]) i odśwież ich kotwice z `routeOffsetMeters`.
     */
    fun sync(drawn: List<NpcBotDto>, atMs: Long) {
        val code = LinkedHashMap<String, NpcBotDto>(drawn.size * 2)
        drawn.forEach { bot ->
            if (bot.code.isBlank() || !bot.active) return@forEach
            // Once maxBots distinct codes are kept, new codes are dropped; a repeated kept code
            // still overwrites its DTO, last one wins.
            if (code.size >= maxBots && !code.containsKey(bot.code)) return@forEach
            code[bot.code] = bot
        }
        // Removing keys through the key view drops those bots' whole state.
        states.keys.retainAll(code.keys)
        code.forEach { (id, dto) ->
            val s = states.getOrPut(id) { BotState(id) }
            s.dto = dto
            val offset = dto.routeOffsetMeters
            if (offset != null && offset.isFinite() && dto.routeMeters != null && dto.routeMeters!! > 0) {
                s.anchorMs = atMs
                s.anchorPhaseM = offset
                val hadAnchor = s.hasAnchor
                s.hasAnchor = true
                // Keeps the displayed phase across syncs on the same route, so a moved anchor is
                // caught up by correction rather than by a jump.
                if (!hadAnchor || s.route?.version != dto.routeVersion) s.hasPhase = false
            } else {
                // Without an anchor, poseOf falls back to the bot's own reported position.
                s.hasAnchor = false
                s.hasPhase = false
            }
        }
    }

    /** Wpisz trasę z pobrania. Null = niewalidna (zbyt mało punktów/zerowa pętla). */
    fun setRoute(code: String, dto: NpcBotRouteDto): NpcRoute? {
        // Routes are only accepted for bots kept by the last sync.
        val s = states[code] ?: return null
        val route = NpcRoute.of(dto.version, dto.points.map { LatLng(it.lat, it.lng) })
            ?: return null
        s.route = route
        // The next pose starts from the planned phase on the new route.
        s.hasPhase = false
        return route
    }

    /** Kody bez trasy lub z nieaktualną `routeVersion` — kandydaci do pobrania. */
    fun routesToFetch(): List<String> =
        states.values.filter { it.route == null || it.route?.version != it.dto.routeVersion }.map { it.code }

    /** Aktualne dane instancji (null dla nieznanego kodu). */
    fun bot(code: String): NpcBotDto? = states[code]?.dto

    /** Punkty aktualnej trasy instancji (puste bez trasy). */
    fun routePoints(code: String): List<LatLng> = states[code]?.route?.points ?: emptyList()

    /** Długość trasy instancji w metrach (null bez trasy). */
    fun routeMeters(code: String): Double? = states[code]?.route?.meters

    /** Wszystkie kody trzymane po sync. */
    fun codes(): List<String> = states.keys.toList()

    /** Pozycja konkretnej instancji (null: nieznana / trasa niegotowa). */
    fun pose(code: String, atMs: Long): NpcPose? {
        val s = states[code] ?: return null
        return poseOf(s, atMs, advance = false)
    }

    /** Postęp po trasie instancji w metrach (null: nieznana / bez fazy). */
    fun phaseMeters(code: String): Double? = states[code]?.let { if (it.hasPhase) it.phaseM else null }

    /**
     * Pozycja bota po zamkniętej trasie. Faza planowana = kotwica + prędkość × czas;
     * faza wyświetlana posuwa się z prędkością skorygowaną o rozjazd
     * (delta / 2,5, ograniczona do ±60 % prędkości), krok czasu ograniczony do 250 ms.
     * Rozjazd powyżej 25 m — przeskok do fazy planowanej.
     * Bez trasy / z nieaktualną trasą / bez kotwicy → pozycja z danych bota.
     */
    private fun poseOf(s: BotState, atMs: Long, advance: Boolean): NpcPose? {
        val route = s.route
        val dto = s.dto
        // A bot reporting no routeVersion accepts whatever route is loaded.
        val needsRefetch = dto.routeVersion != null && route?.version != dto.routeVersion
        if (route == null || needsRefetch || !s.hasAnchor) return NpcPose(dto.lat, dto.lng, dto.bearing)
        // Non-finite or non-positive speed counts as 0, holding the planned phase at the anchor.
        val speed = dto.speedMps.takeIf { it.isFinite() && it > 0.0 } ?: 0.0
        // Example: anchor 100 m, speed 1.5 m/s, 4 s later gives a planned phase of 106 m. Time
        // before the anchor counts as 0.
        val planned = npcWrapPhase(
            s.anchorPhaseM + ((atMs - s.anchorMs).coerceAtLeast(0L) / 1000.0) * speed,
            route.meters,
        )
        if (!s.hasPhase) {
            if (!advance) return route.pose(planned)
            s.phaseM = planned
            s.phaseAtMs = atMs
            s.hasPhase = true
            return route.pose(s.phaseM)
        }
        val dt = ((atMs - s.phaseAtMs).coerceAtLeast(0L) / 1000.0)
        if (advance) s.phaseAtMs = atMs
        // Capping the step at 250 ms keeps a long frame gap from flinging the phase; the remaining
        // gap is closed by correction or by the jump.
        val step = dt.coerceAtMost(0.25)
        val delta = npcLoopDelta(planned, s.phaseM, route.meters)
        var next = planned
        if (!(abs(delta) > 25.0)) {
            // Example: a 5 m gap at 2 m/s gives 5 / 2.5 = 2, clamped to 1.2, so the phase moves at
            // 3.2 m/s. At speed 0 the clamp is 0 and the displayed phase holds.
            val correction = (delta / 2.5).coerceIn(-speed * 0.6, speed * 0.6)
            next = npcWrapPhase(s.phaseM + (speed + correction) * step, route.meters)
        }
        if (advance) s.phaseM = next
        return route.pose(next)
    }

    /**
     * Co klatkę: pozycje do [sink] i odświeżenie celów dotyku ([tapTargets]).
     */
    fun tick(atMs: Long, zoom: Double, pitchDeg: Double, sink: NpcPoseSink) {
        // tapTargets returns this same list, so anyone holding it sees it refilled each tick.
        tapList.clear()
        states.values.forEach { s ->
            val pose = poseOf(s, atMs, advance = true) ?: return@forEach
            sink.onPose(s.code, pose)
            s.tap.apply {
                lat = pose.lat
                lng = pose.lng
                heightPx = npcModelHeightPx(zoom, pose.lat, pitchDeg)
                radiusPx = 30.0
            }
            tapList.add(s.tap)
        }
    }

    /** Jednolinijkowe staty: „boty=N z_trasą=M kod(wersja/fazam) ...". */
    fun stats(): String =
        "boty=${states.size} z_trasą=$routedCount " +
            states.values.joinToString(" ") {
                val pos = if (it.hasPhase) "${it.phaseM.round0()}m" else "z_pollu"
                "${it.code}(${it.route?.version ?: "-"}/$pos)"
            }

    private fun Double.round0() = Math.round(this).toString()
}
