package app.valrodex.puck3d

/**
 * Logika zestawu puków 3D dla batcha: limity per grupa, de-dup po kluczu
 * w obrębie grupy, wykluczenie własnego puka z grup peerów.
 */
object PuckBatchPlan {

    const val OWN_KEY = "valrodex-puck"

    /**
     * Złóż finalną listę puków batcha w kolejności: własny → nearby → lobby → npc.
     *
     * @param own własny puk; `null` = tylko peerzy.
     * @param limits limity liczby puków na grupę.
     */
    fun of(
        own: PuckSpec?,
        nearby: List<PuckSpec>,
        lobby: List<PuckSpec>,
        npc: List<PuckSpec>,
        limits: PuckLimits,
    ): List<PuckSpec> {
        // Capacity is only a size hint. The extra one is for the own puck.
        val out = ArrayList<PuckSpec>(
            limits.nearby + 1 + limits.lobby + limits.npc,
        )
        // Własny puk tylko z niepustym kluczem.
        own?.takeIf { it.key.isNotBlank() }?.let { out += it }
        // Grupy peerów bez własnego klucza.
        out += group(nearby, limits.nearby, own?.key)
        out += group(lobby, limits.lobby, own?.key)
        out += group(npc, limits.npc, own?.key)
        return out
    }

    /** Weź do [max] sztuk z grupy: bez pustych kluczy, duplikatów i własnego klucza,
     *  w kolejności wejścia. */
    private fun group(src: List<PuckSpec>, max: Int, ownKey: String?): List<PuckSpec> {
        // A zero or negative limit drops the whole group.
        if (max <= 0) return emptyList()
        val seen = HashSet<String>(src.size * 2)
        val g = ArrayList<PuckSpec>(minOf(src.size, max))
        for (spec in src) {
            if (spec.key.isBlank()) continue
            if (ownKey != null && spec.key == ownKey) continue
            // The first occurrence wins. Skipped entries do not count toward max.
            if (!seen.add(spec.key)) continue
            g += spec
            if (g.size >= max) break
        }
        return g
    }

    /**
     * Skrót zestawu puków (klucz, rodzaj, model, chód, śledzenie kamerą),
     * wrażliwy na kolejność.
     */
    fun revision(specs: List<PuckSpec>): Int {
        // An empty list gives 1. Int overflow wraps silently, and equal revisions do not prove
        // equal sets.
        var r = 1
        for (s in specs) {
            r = r * 31 + s.key.hashCode()
            r = r * 31 + s.kind.ordinal
            r = r * 31 + s.modelKey.hashCode()
            r = r * 31 + (if (s.walking) 1 else 0)
            r = r * 31 + (if (s.followCamera) 1 else 0)
        }
        return r
    }

    /** Licznik per [PuckKind], tylko niezerowe. */
    fun countByKind(specs: List<PuckSpec>): Map<PuckKind, Int> =
        PuckKind.entries.associateWith { k -> specs.count { it.kind == k } }
            .filterValues { it > 0 }
}
