package app.valrodex.puck3d

/**
 * Tłumienie odświeżeń markerów: [request] zgłasza potrzebę odświeżenia, ale
 * realny [action] idzie nie częściej niż co [windowMs] ms bieżącego czasu.
 * Zapytania wewnątrz okna są pomijane.
 */
class MarkerRepaintTick(
    private val windowMs: Double = REPAINT_WINDOW_MS,
    private val nowMs: () -> Double = { System.nanoTime() / 1_000_000.0 },
) {
    companion object {
        /** Okno tłumienia odświeżeń markerów (ms). */
        const val REPAINT_WINDOW_MS = 5.0
    }

    // Negative infinity makes now minus lastPostMs infinite, so the first request always runs.
    private var lastPostMs = Double.NEGATIVE_INFINITY

    /** Liczba wszystkich wywołań [request] (kandydaci). */
    var requests = 0
        private set

    /** Liczba faktycznych wywołań [action] (te, które nie wpadły w okno). */
    var posts = 0
        private set

    /** Zgłoś potrzebę odświeżenia. [action] wykona się tylko, gdy okno upłynęło. */
    fun request(action: () -> Unit) {
        requests++
        val now = nowMs()
        // The window counts from the last executed action, not the last request. With a 5 ms
        // window and requests every 2 ms, actions run at 0, 6, 12 ms.
        if (now - lastPostMs < windowMs) return
        lastPostMs = now
        posts++
        action()
    }

    /** Reset liczników i okna. [atMs] = czas ostatniego postu; domyślnie okno od razu upłynięte. */
    fun reset(atMs: Double = Double.NEGATIVE_INFINITY) {
        requests = 0
        posts = 0
        // Passing the current time holds back actions for the next windowMs.
        lastPostMs = atMs
    }
}
