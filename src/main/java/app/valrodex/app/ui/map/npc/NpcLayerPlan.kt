package app.valrodex.app.ui.map.npc

import app.valrodex.core.model.NpcBotDto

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

/**
 * Результат [planNpcLayers] — що зробити з шарами:
 *  - [create] — боти, чиїх шарів ще не намальовано;
 *  - [update] — боти з уже намальованими шарами;
 *  - [remove] — ключі намальованих шарів, яких більше немає серед видимих ботів.
 */
internal data class NpcLayerPlan(
    val create: List<NpcBotDto>,
    val update: List<NpcBotDto>,
    val remove: List<String>,
) {
    /** Усі шари, що мають лишитись намальованими після застосування плану. */
    val drawnCodes: List<String> get() = create.map { it.key } + update.map { it.key }
}

/**
 * Порівнює список ботів із уже намальованими шарами. Беруться лише активні боти з непорожнім
 * `code`, без повторів за `key`; з них лишаються [max] найближчих, дальші йдуть у [remove].
 */
internal fun planNpcLayers(
    drawn: Collection<String>,
    bots: List<NpcBotDto>,
    max: Int = MAX_NPC_PUCKS,
): NpcLayerPlan {
    // distinctBy keeps the first bot per key; bots with unknown distance sort last, and a negative
    // max keeps none.
    val active = bots.filter { it.code.isNotBlank() && it.active }
        .distinctBy { it.key }
        .sortedBy { it.distanceMeters ?: Int.MAX_VALUE }
        .take(max.coerceAtLeast(0))
    val activeKeys = active.mapTo(HashSet()) { it.key }
    // Drawn keys beyond the max limit land in remove, just like vanished bots.
    return NpcLayerPlan(
        create = active.filter { it.key !in drawn },
        update = active.filter { it.key in drawn },
        remove = drawn.filterNot { it in activeKeys },
    )
}
