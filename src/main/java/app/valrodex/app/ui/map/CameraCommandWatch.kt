package app.valrodex.app.ui.map

/**
 * Отслеживает погашение команды камеры: [tick] возвращает `true` ровно на кадре, когда токен
 * можно пометить погашенным.
 */
class CameraCommandWatch(
    /** Сколько ждать после последнего кадра анимации. */
    private val settleMs: Long = 120L,
    /** Сколько ждать, если анимация так и не началась. */
    private val graceMs: Long = 1_600L,
) {
    private var pendingToken = 0
    private var pendingSinceMs = 0L
    private var lastAnimationMs = 0L
    private var consumedToken = 0
    private var lastDispatchedToken = 0

    /**
     * Однократный маркер диспатча команды: возвращает `true` только для ненулевого токена,
     * который ещё не был диспатчен.
     */
    fun markDispatched(token: Int): Boolean {
        // Zero and a repeat of the last dispatched token are ignored. Dispatch tracking is
        // separate from consumption.
        if (token == 0 || token == lastDispatchedToken) return false
        lastDispatchedToken = token
        return true
    }

    /** Погашен ли токен; нулевой токен считается погашенным. */
    fun isConsumed(token: Int): Boolean = token == 0 || consumedToken == token

    /** Последний диспатченный токен. */
    val dispatchedToken: Int
        get() = lastDispatchedToken

    /** Обновить детектор новой командой; вернуть `true`, как только её можно гасить. */
    @Suppress("LongParameterList")
    fun tick(token: Int, animationInProgress: Boolean, hold: Boolean, nowMs: Long): Boolean {
        // Clearing pendingToken means a token that comes back after zero restarts its wait.
        if (token == 0) {
            pendingToken = 0
            return false
        }
        // Once consumed, the token never returns true again, so tick fires once per token.
        if (consumedToken == token) return false
        // A new token restarts both timers.
        if (token != pendingToken) {
            pendingToken = token
            pendingSinceMs = nowMs
            lastAnimationMs = 0L
        }
        // Пока действует удержание, отсчёт ожидания начинается заново.
        if (hold) {
            pendingSinceMs = nowMs
            return false
        }
        if (animationInProgress) {
            lastAnimationMs = nowMs
            return false
        }
        // With the defaults, a last frame at 1000 settles at nowMs 1120. With no animation pending
        // since 500, it settles at 2100.
        val settled =
            if (lastAnimationMs != 0L) nowMs - lastAnimationMs >= settleMs
            else nowMs - pendingSinceMs >= graceMs
        if (settled) {
            consumedToken = token
            return true
        }
        return false
    }
}
