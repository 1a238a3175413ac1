package app.valrodex.app.ui.arcam

import app.valrodex.ar.proximity.ArGuidance
import app.valrodex.ar.proximity.ArProximitySound

object ArCamGuidance {

    /** POI hedefleri için varyant kimliği. */
    const val POI_VARIANT = "poi"

    /** Hedef türünü, [ArGuidance]'a iletilen varyant kimliğine çevirir. */
    fun variantOf(kind: ArCamTargetKind): String = when (kind) {
        // These strings go to ArGuidance as variant ids to pick the auto sound.
        ArCamTargetKind.FIND -> "find"
        ArCamTargetKind.ROUTE_START -> "route_start"
        ArCamTargetKind.NEXT_STOP -> "route_next"
        ArCamTargetKind.ROUTE_STOP -> "route_stop"
        ArCamTargetKind.POINT -> POI_VARIANT
    }

    /**
     * Hedefin varyantına ve bir rotaya ait olup olmadığına göre otomatik çalınacak
     * [ArProximitySound]'u döndürür; ses yoksa null.
     */
    fun autoSoundFor(target: ArCamTarget): ArProximitySound? =
        ArGuidance.autoSoundForVariant(variantOf(target.kind), target.belongsToRoute)

    /**
     * Sesi olan ve [rangeM] menzili içindeki hedeflerden en yakınını, sesiyle birlikte döndürür.
     * Konum yoksa ya da uygun hedef yoksa null.
     */
    fun nearest(
        fix: ArCamFix?,
        targets: List<ArCamTarget>,
        rangeM: Double = 100.0,
    ): Pair<ArCamTarget, ArProximitySound>? {
        if (fix == null) return null
        // Targets without an auto sound are skipped before any distance is computed. On equal
        // distances, the earlier target in the list wins.
        return targets.asSequence()
            .mapNotNull { t ->
                val sound = autoSoundFor(t) ?: return@mapNotNull null
                val dist = ArCamMath.distanceMeters(fix.lat, fix.lng, t.lat, t.lng)
                // A non-finite distance drops the target. A target exactly at rangeM still counts.
                if (!dist.isFinite() || dist > rangeM) null else Triple(t, sound, dist)
            }
            .minByOrNull { it.third }
            ?.let { it.first to it.second }
    }
}
