package app.valrodex.app.ui.map.npc

/** Ліміт одночасно видимих пучків. */
internal const val MAX_NPC_PUCKS = 5

/** Радіус, у межах якого можна подарувати, метри. */
internal const val NPC_GIFT_RADIUS_M = 50

/** Інтервал опитування ботів, мс. */
internal const val NPC_POLL_INTERVAL_MS = 15_000L

/**
 * Чи дозволено подарувати прямо зараз: слідкуєш і не далі [NPC_GIFT_RADIUS_M] метрів.
 * Без відомої [distanceMeters] — ні.
 */
internal fun npcCanGift(distanceMeters: Int?, following: Boolean): Boolean =
    following && distanceMeters != null && distanceMeters <= NPC_GIFT_RADIUS_M
