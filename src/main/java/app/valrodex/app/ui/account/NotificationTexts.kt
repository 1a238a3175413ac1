package app.valrodex.app.ui.account

/** Gotowe, zlokalizowane treści powiadomień. */
data class NotificationTexts(
    val integrityTitle: String,
    val strikeBody: (Int, Int) -> String,
)
