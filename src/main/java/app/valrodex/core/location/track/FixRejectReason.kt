package app.valrodex.core.location.track

/** Why a fix did not count. */
enum class FixRejectReason {
    /**
     * NONE stands for no reject reason.
     */
    NONE,
    MALFORMED,
    LOW_ACCURACY,
    STALE,
    MOCK,
    DUPLICATE,
    JUMP,
    GAP,
}
