package app.valrodex.core.rewards

import kotlin.math.abs

/**
 * Pure, Android-free rewards/economy logic: redeem-blocking rules, balance formatting,
 * labels for event types and catalog kinds, redeem error texts and post-redemption
 * instructions.
 */
object RewardsLogic {

    /** Token-event type → user-facing label. Unknown events fall back to the raw string. */
    val EVENT_LABELS: Map<String, String> = linkedMapOf(
        "run_started" to "Start trasy",
        "stop_completed" to "Zaliczony punkt",
        "run_completed" to "Ukończona trasa",
        "find_collected" to "Zebrana znajdźka",
        "first_run_of_day" to "Bonus dnia",
    )

    /** Catalog item kind → user-facing label. */
    val KIND_LABELS: Map<String, String> = mapOf(
        "cosmetic" to "Kosmetyk",
        "perk" to "Przywilej",
        "discount" to "Zniżka u sponsora",
    )

    /** Redeem failure `reason` code → user-facing message. */
    val REASON_MESSAGES: Map<String, String> = mapOf(
        "insufficient_tokens" to "Za mało tokenów — jeszcze trochę zwiedzania.",
        "already_owned" to "Masz już tę pozycję.",
        "item_inactive" to "Ta pozycja jest chwilowo wyłączona.",
        "sponsor_inactive" to "Nagroda u tego sponsora jest chwilowo niedostępna.",
        "requires_event" to "Najpierw zdobądź znajdźkę, żeby odebrać tę nagrodę.",
        "requires_ref_id" to "Ta nagroda wymaga konkretnej znajdźki.",
        "not_found" to "Nie ma takiej pozycji w katalogu.",
        "catalog_id_required" to "Nie wybrano pozycji.",
        "unauthorized" to "Sesja wygasła — zaloguj się ponownie.",
    )

    /** Thousands-grouped token count (spaces as separators), e.g. 1250 → "1 250". */
    fun formatTokens(value: Int): String {
        // Sign is stripped before grouping so "-" is never counted as a digit; it is re-added at
        // the end.
        val digits = abs(value).toString()
        // Grouping runs from the right. Example: "1250" reversed is "0521", chunks "052","1",
        // joined "052 1", reversed back "1 250".
        val grouped = digits.reversed().chunked(3).joinToString(" ").reversed()
        return if (value < 0) "-$grouped" else grouped
    }

    fun eventLabel(event: String): String = EVENT_LABELS[event] ?: event

    /**
     * Null kind yields an empty string; an unknown kind is shown raw.
     */
    fun kindLabel(kind: String?): String = kind?.let { KIND_LABELS[it] } ?: kind.orEmpty()

    /**
     * Client-side redeem pre-check. Returns the blocking `reason` code or null when a
     * redeem attempt can go through.
     */
    fun redeemBlockReason(
        costTokens: Int,
        balance: Int,
        owned: Boolean = false,
        repeatable: Boolean = false,
        available: Boolean = true,
        unavailableReason: String? = null,
    ): String? = when {
        // Ownership is checked first, so an owned non-repeatable item reports "already_owned" even
        // if it is also unavailable or unaffordable.
        owned && !repeatable -> "already_owned"
        // "unavailable" has no entry in REASON_MESSAGES, so redeemErrorText falls through to its
        // later branches for it.
        !available -> unavailableReason ?: "unavailable"
        // Equal cost and balance passes: balance 100, cost 100 gives null.
        costTokens > balance -> "insufficient_tokens"
        else -> null
    }

    /**
     * Human message for a redeem failure. Prefers the typed `reason`, then a local
     * 401/429 fallback, then an insufficient-tokens line built from the given numbers,
     * then the raw message.
     */
    fun redeemErrorText(
        reason: String?,
        status: Int?,
        message: String?,
        balance: Int? = null,
        costTokens: Int? = null,
    ): String {
        // A known reason wins even when status is 401 or 429.
        REASON_MESSAGES[reason]?.let { return it }
        when (status) {
            401 -> return REASON_MESSAGES.getValue("unauthorized")
            429 -> return "Za dużo prób — spróbuj za chwilę."
        }
        // Used for any unmapped failure once both numbers are given, whatever the reason code.
        if (balance != null && costTokens != null) {
            return "Za mało tokenów: masz ${formatTokens(balance)}, potrzebujesz ${formatTokens(costTokens)}."
        }
        // A null or whitespace-only message falls back to the generic text.
        val body = message?.trim().orEmpty()
        return body.ifEmpty { "Nie udało się wymienić nagrody." }
    }

    /** How many more tokens the user needs (0 when they already have enough). */
    fun missingTokens(costTokens: Int, balance: Int): Int = (costTokens - balance).coerceAtLeast(0)

    /** Post-redemption instruction for the given reward kind. */
    fun redemptionHint(kind: String?, code: String?): String = when (kind) {
        "discount" -> if (!code.isNullOrBlank()) {
            "Pokaż kod $code w lokalu — obsługa spisze go i potwierdzi nagrodę."
        } else {
            "Nagroda zapisana na koncie — pokaż ją obsłudze."
        }
        "cosmetic" -> "Kosmetyk jest odblokowany na Twoim koncie — założysz go w kreatorze postaci."
        else -> "Nagroda zapisana na koncie — pokaż kod obsłudze, jeśli o niego poprosi."
    }

    /** One-line wallet summary for the rewards strip. */
    fun balanceSummary(earned: Int, spent: Int, balance: Int): String =
        "${formatTokens(balance)} do wydania · zdobyte ${formatTokens(earned)} · wydane ${formatTokens(spent)}"
}
