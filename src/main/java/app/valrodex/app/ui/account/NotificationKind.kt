package app.valrodex.app.ui.account

/** Rodzaj lokalnego powiadomienia. */
enum class NotificationKind {
    /**
     * This is the only kind, so any `when` expression over this enum needs a new branch per added
     * value.
     */
    INTEGRITY_STRIKE,
}
