package app.valrodex.app.ui.map

import kotlin.math.abs

/**
 * Harmonogram przeliczania planu markerów: plan liczy się przy [plannedZoom] zamiast
 * bezpośrednio przy zoomie kamery.
 * Reguły (w tej kolejności):
 *  1) pierwszy plan i zmiana wejścia planu (znajdźki/zebrane) — zawsze natychmiast;
 *  2) nieprawidłowy zoom (0/NaN/inf) — bez zmian;
 *  3) przeskok trybu klastry↔klocki ([FindClustering.mode]) — natychmiast;
 *  4) zoom odszedł od zamrożonego o więcej niż [zoomStep] — natychmiast;
 *  5) upłynął [periodMs] od ostatniego przeliczenia, a zoom się zmienił — przeliczenie;
 *  6) no-op zwraca [plannedZoom] BEZ ruszania stanu.
 */
class MarkerPlanSchedule(
    fallbackZoom: Double,
    private val periodMs: Long = PLAN_PERIOD_MS,
    private val zoomStep: Double = PLAN_ZOOM_STEP,
) {
    data class Inputs(val ids: List<String>, val collectedIds: Set<String>) {
        companion object {
            val EMPTY = Inputs(emptyList(), emptySet())
        }
    }

    /** Powód przeliczenia — do diagnostyki. */
    enum class Reason(val label: String) {
        FIRST("pierwszy plan"),
        INPUTS("zmiana wejścia (znajdźki/zebrane)"),
        THRESHOLD("próg trybu klastry↔klocki"),
        ZOOM("zoom odszedł o > 0.25"),
        PERIOD("okres ~250 ms"),
        NOOP("bez zmian"),
    }

    data class Decision(val recompute: Boolean, val zoom: Double, val reason: Reason)

    private var lastInputs: Inputs? = null
    /**
     * A quarter of Long.MIN_VALUE, so nowMs - lastMs cannot overflow for ordinary timestamps;
     * stalenessMs treats anything at or below MIN_VALUE/8 as never.
     */
    private var lastMs = Long.MIN_VALUE / 4 // „nigdy" — pierwszy plan zawsze przechodzi
    @Volatile
    var plannedZoom = fallbackZoom
        private set
    @Volatile
    var lastReason = Reason.FIRST
        private set
    @Volatile
    var recomputes = 0
        private set

    /** Wiek zamrożonego planu, ms. */
    fun stalenessMs(nowMs: Long): Long =
        if (lastMs <= Long.MIN_VALUE / 8) Long.MAX_VALUE else nowMs - lastMs

    /** Czy plan do przeliczenia i przy którym zoomie — patrz reguły w kontrakcie klasy. */
    fun decide(nowMs: Long, zoomNow: Double, inputs: Inputs = Inputs.EMPTY): Decision {
        val zoomValid = zoomNow.isFinite() && zoomNow > 0.0
        val reason = when {
            lastInputs == null -> Reason.FIRST
            // This uses data class equality, so a reordered ids list counts as a change.
            inputs != lastInputs -> Reason.INPUTS
            !zoomValid -> Reason.NOOP // 0/NaN/inf = kamera nie raportuje — trzymaj
            FindClustering.mode(zoomNow) != FindClustering.mode(plannedZoom) -> Reason.THRESHOLD
            abs(zoomNow - plannedZoom) > zoomStep -> Reason.ZOOM
            // This is reached only within zoomStep, e.g. planned 14.0, now 14.2, 250 ms after the
            // last recompute.
            nowMs - lastMs >= periodMs && zoomNow != plannedZoom -> Reason.PERIOD
            else -> Reason.NOOP
        }
        // NOOP leaves lastMs alone, so the period counts from the last recompute, not the last
        // call.
        if (reason == Reason.NOOP) return Decision(false, plannedZoom, Reason.NOOP)
        // FIRST or INPUTS with an invalid zoom still recompute but keep the previous plannedZoom.
        if (zoomValid) plannedZoom = zoomNow
        lastInputs = inputs
        lastMs = nowMs
        lastReason = reason
        recomputes++
        return Decision(true, plannedZoom, reason)
    }

    /** Reset stanu: następny plan zawsze przechodzi. */
    fun reset(zoom: Double) {
        plannedZoom = zoom
        // This is the same sentinel as at construction, so stalenessMs again returns
        // Long.MAX_VALUE.
        lastMs = Long.MIN_VALUE / 4
        lastInputs = null
        lastReason = Reason.FIRST
        recomputes = 0
    }

    companion object {
        /** Minimalny okres między przeliczeniami ścieżki okresowej, ms. */
        const val PLAN_PERIOD_MS = 250L

        /** Odejście zooma od zamrożonego, powyżej którego plan przelicza się natychmiast. */
        const val PLAN_ZOOM_STEP = 0.25
    }
}
