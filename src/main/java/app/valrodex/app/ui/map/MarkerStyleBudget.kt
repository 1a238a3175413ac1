package app.valrodex.app.ui.map

import kotlin.ranges.coerceIn

/** Logowanie decyzji układu markerów (diagnostyka stylu mapy). */
internal const val MAP_STYLE_DEBUG_LOG = true

/**
 * Budżet definicji stylu (sources/layers) markerów na mapie. Czyste, bezandroidowe liczby:
 * status quo (klastry = adnotacje per klaster) i po przeniesieniu klastrów/botów na
 * warstwę GL.
 */
object MarkerStyleBudget {
    /**
     * Every derived count multiplies by these, so changing one rescales all legacy figures.
     */
    const val SOURCES_PER_ANNOTATION = 2
    const val LAYERS_PER_ANNOTATION = 2

    const val ANNOTATIONS_PER_CLUSTER = 2

    const val ANNOTATIONS_PER_BOT = 2

    /** Klastry na warstwie GL — bez adnotacji stylu. */
    fun glClusterSources(clusters: Int): Int = 0

    /**
     * The argument is ignored; this is always 0 whatever the cluster count.
     */
    fun glClusterLayers(clusters: Int): Int = 0

    /** Boty obecnie nie są adnotacjami stylu. */
    fun currentBotSources(bots: Int): Int = 0

    fun currentBotLayers(bots: Int): Int = 0

    /** Oznaczenie botów: jeden draw call, gdy jest choć jeden bot. */
    fun botRingDrawCalls(bots: Int): Int = if (bots > 0) 1 else 0

    /** Etykiety botów (węzły Compose), najwyżej [max]. */
    fun botLabelNodes(bots: Int, max: Int = 3): Int =
        bots.coerceIn(0, max)

    /** Stan wcześniejszy: boty jako adnotacje. */
    fun botSources(bots: Int): Int = bots * ANNOTATIONS_PER_BOT * SOURCES_PER_ANNOTATION

    /**
     * Example: 2 bots give 2 * 2 * 2 = 8 layers.
     */
    fun botLayers(bots: Int): Int = bots * ANNOTATIONS_PER_BOT * LAYERS_PER_ANNOTATION

    /** Status quo do 0.56.0: klaster jako adnotacje. */
    fun legacyClusterAnnotations(clusters: Int): Int = clusters * ANNOTATIONS_PER_CLUSTER

    /**
     * Example: 3 clusters give 6 annotations, hence 12 sources and 12 layers.
     */
    fun legacyClusterSources(clusters: Int): Int = legacyClusterAnnotations(clusters) * SOURCES_PER_ANNOTATION

    fun legacyClusterLayers(clusters: Int): Int = legacyClusterAnnotations(clusters) * LAYERS_PER_ANNOTATION

    fun describe(clusters: Int, mobileNpcs: Int): String {
        // The total pairs legacy cluster counts with current bot counts, which are 0, so bots
        // never add to it.
        val annotationSrc = legacyClusterSources(clusters) + currentBotSources(mobileNpcs)
        val annotationLyr = legacyClusterLayers(clusters) + currentBotLayers(mobileNpcs)
        return "style/sources+layers: klastry=$clusters " +
            "(adnotacje, do 0.56.0: ${legacyClusterSources(clusters)}/${legacyClusterLayers(clusters)}; " +
            "warstwa GL: ${glClusterSources(clusters)}/${glClusterLayers(clusters)}) | " +
            "boty=$mobileNpcs (adnotacje teraz: ${currentBotSources(mobileNpcs)}/${currentBotLayers(mobileNpcs)}; " +
            "przed fix-17: ${botSources(mobileNpcs)}/${botLayers(mobileNpcs)}; " +
            "oznaczenie FIX-13: ${botRingDrawCalls(mobileNpcs)} draw call + ${botLabelNodes(mobileNpcs)} etykiety Compose) | " +
            "razem adnotacje: $annotationSrc/$annotationLyr"
    }
}
