/*
 * Holds one notification's kind, id, title, body, creation time in milliseconds, and a strike
 * count that defaults to zero.
 */
package app.valrodex.app.ui.account

data class AppNotification(
    val kind: NotificationKind,
    val id: String,
    val title: String,
    val body: String,
    val createdAtMs: Long,
    val strikes: Int = 0,
)
