/*
 * Maps each badge id to its name and description string resources and its drawable, so screens can
 * resolve a stored id into displayable resources. Text and artwork sit in two separate maps keyed
 * by the same ids, and every lookup goes through the map with a safe call, so an unknown id yields
 * null or false instead of throwing.
 */
package app.valrodex.app.ui.account

import app.valrodex.app.R

/**
 * Katalog odznak: stabilne identyfikatory odznak oraz przypisane im zasoby tekstów (nazwa, opis)
 * i grafiki.
 */
object BadgeCatalog {
    /**
     * Fifteen ids in a fixed order; the lookup functions below read only TEXTS and ART, never this
     * list, so a new badge needs an entry in all three collections to be listed and fully
     * resolved.
     */
    val IDS: List<String> = listOf(
        "first_step", "first_walk", "walker", "marathon", "city_day", "wanderer",
        "first_find", "hunter", "collector",
        "first_route", "explorer", "local",
        "night_owl", "early_bird", "streak_3",
    )

    /**
     * In each Pair, first is the name resource and second is the description resource; nameRes and
     * descRes rely on that order.
     */
    private val TEXTS: Map<String, Pair<Int, Int>> = mapOf(
        "first_step" to (R.string.badge_first_step_name to R.string.badge_first_step_desc),
        "first_walk" to (R.string.badge_first_walk_name to R.string.badge_first_walk_desc),
        "walker" to (R.string.badge_walker_name to R.string.badge_walker_desc),
        "marathon" to (R.string.badge_marathon_name to R.string.badge_marathon_desc),
        "city_day" to (R.string.badge_city_day_name to R.string.badge_city_day_desc),
        "wanderer" to (R.string.badge_wanderer_name to R.string.badge_wanderer_desc),
        "first_find" to (R.string.badge_first_find_name to R.string.badge_first_find_desc),
        "hunter" to (R.string.badge_hunter_name to R.string.badge_hunter_desc),
        "collector" to (R.string.badge_collector_name to R.string.badge_collector_desc),
        "first_route" to (R.string.badge_first_route_name to R.string.badge_first_route_desc),
        "explorer" to (R.string.badge_explorer_name to R.string.badge_explorer_desc),
        "local" to (R.string.badge_local_name to R.string.badge_local_desc),
        "night_owl" to (R.string.badge_night_owl_name to R.string.badge_night_owl_desc),
        "early_bird" to (R.string.badge_early_bird_name to R.string.badge_early_bird_desc),
        "streak_3" to (R.string.badge_streak_3_name to R.string.badge_streak_3_desc),
    )

    // Grafiki odznak trzymane w osobnej mapie, kluczowanej tymi samymi identyfikatorami co TEXTS.
    private val ART: Map<String, Int> = mapOf(
        "first_step" to R.drawable.odznaka_first_step,
        "first_walk" to R.drawable.odznaka_first_walk,
        "walker" to R.drawable.odznaka_walker,
        "marathon" to R.drawable.odznaka_marathon,
        "city_day" to R.drawable.odznaka_city_day,
        "wanderer" to R.drawable.odznaka_wanderer,
        "first_find" to R.drawable.odznaka_first_find,
        "hunter" to R.drawable.odznaka_hunter,
        "collector" to R.drawable.odznaka_collector,
        "first_route" to R.drawable.odznaka_first_route,
        "explorer" to R.drawable.odznaka_explorer,
        "local" to R.drawable.odznaka_local,
        "night_owl" to R.drawable.odznaka_night_owl,
        "early_bird" to R.drawable.odznaka_early_bird,
        "streak_3" to R.drawable.odznaka_streak_3,
    )

    /**
     * Only TEXTS is consulted, so an id with text but no ART entry counts as known while
     * artworkRes still returns null for it.
     */
    fun isKnown(id: String): Boolean = id in TEXTS

    /** Bezpieczne rozpoznawanie id: nieznane id to null, nie crash. */
    fun nameRes(id: String): Int? = TEXTS[id]?.first

    /**
     * For example, "walker" gives R.string.badge_walker_desc, while an id missing from TEXTS gives
     * null.
     */
    fun descRes(id: String): Int? = TEXTS[id]?.second

    /** Grafika odznaki; null dla nieznanego id. */
    fun artworkRes(id: String): Int? = ART[id]
}
