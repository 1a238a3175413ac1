package app.valrodex.app.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.core.integrity.IntegrityPolicy
import app.valrodex.core.integrity.IntegrityStatus

/**
 * The in-app notification feed: live entries built from the integrity status, entries restored
 * from [app.valrodex.core.notifications.NotificationStore], and the unread count. A stored entry
 * keeps its kind, id, time and strike number; its texts are rebuilt in the current language.
 */
object AccountNotifications {
    private const val SEPARATOR = '|'

    /** The badge number, or null when nothing is unread. */
    fun badgeCount(unreadCount: Int): Int? = unreadCount.takeIf { it > 0 }

    fun unreadCount(items: List<AppNotification>, readIds: Set<String>): Int = items.count { it.id !in readIds }

    /** One integrity warning per strike; strike n has the id "integrity_strike_n". */
    fun build(status: IntegrityStatus, texts: NotificationTexts, nowMs: Long): List<AppNotification> =
        (1..status.strikes).map { strike -> integrityStrike("integrity_strike_$strike", strike, nowMs, texts) }

    /** Decodes what [encodeAll] wrote; entries that don't decode are skipped. */
    fun restore(persisted: Set<String>, texts: NotificationTexts): List<AppNotification> =
        persisted.mapNotNull { encoded ->
            val parts = encoded.split(SEPARATOR)
            if (parts.size != 4) return@mapNotNull null
            val kind = NotificationKind.entries.firstOrNull { it.name == parts[0] } ?: return@mapNotNull null
            val createdAtMs = parts[2].toLongOrNull() ?: return@mapNotNull null
            val strikes = parts[3].toIntOrNull() ?: return@mapNotNull null
            when (kind) {
                NotificationKind.INTEGRITY_STRIKE -> integrityStrike(parts[1], strikes, createdAtMs, texts)
            }
        }

    /** Union by id, a restored entry keeping its first time; newest first. */
    fun merge(restored: List<AppNotification>, live: List<AppNotification>): List<AppNotification> =
        (restored + live).distinctBy { it.id }.sortedWith(compareByDescending<AppNotification> { it.createdAtMs }.thenBy { it.id })

    fun encodeAll(list: List<AppNotification>): Collection<String> =
        list.map { listOf(it.kind.name, it.id, it.createdAtMs, it.strikes).joinToString(SEPARATOR.toString()) }

    private fun integrityStrike(id: String, strikes: Int, createdAtMs: Long, texts: NotificationTexts) = AppNotification(
        kind = NotificationKind.INTEGRITY_STRIKE,
        id = id,
        title = texts.integrityTitle,
        body = texts.strikeBody(strikes, IntegrityPolicy.BAN_AFTER_STRIKES),
        createdAtMs = createdAtMs,
        strikes = strikes,
    )
}

/** The notification texts in the current language; the same instance while the language stays. */
@Composable
fun rememberNotificationTexts(): NotificationTexts {
    val resources = LocalContext.current.resources
    val title = stringResource(R.string.integrity_warn_title)
    return remember(title, resources) {
        NotificationTexts(title) { strikes, max -> resources.getString(R.string.integrity_warn_body, strikes, max) }
    }
}
