package app.valrodex.ar.ui

/**
 * Reguły sprawdzania usługi VPS (czy istnieje model tego miasta).
 */
object ArQualityRules {
    /**
     * Odstęp od ostatniej próby, po którym wolno ponownie sprawdzić VPS, gdy nie mamy jeszcze odpowiedzi.
     */
    const val VPS_RETRY_AFTER_MS = 20_000L

    /**
     * Czy należy (ponownie) zapytać usługę VPS?
     *
     * Pierwsze sprawdzenie zawsze. Po jednoznacznej odpowiedzi (dostępne / niedostępne) już nigdy.
     * W pozostałych stanach dopiero po [VPS_RETRY_AFTER_MS] od ostatniej próby.
     */
    fun shouldCheckVps(
        state: ArVpsState,
        checkedOnce: Boolean,
        lastAttemptMs: Long,
        nowMs: Long,
    ): Boolean =
        when {
            // The first check runs whatever the state, so lastAttemptMs is not read before the
            // first attempt.
            !checkedOnce -> true
            // A definite answer ends checking; only UNCHECKED and ERROR retry. Example: ERROR at
            // 10 000 ms allows the next check from 30 000 ms.
            state == ArVpsState.AVAILABLE || state == ArVpsState.UNAVAILABLE -> false
            else -> nowMs - lastAttemptMs >= VPS_RETRY_AFTER_MS
        }

    /**
     * Największy błąd kompasu (w stopniach), przy którym kierunek uznajemy za dobry.
     */
    const val HEADING_GOOD_ACCURACY_DEG = 15.0
}
