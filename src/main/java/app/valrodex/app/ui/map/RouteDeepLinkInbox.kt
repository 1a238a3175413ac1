package app.valrodex.app.ui.map

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Inbox of route share links ([routeShareUrl], `<ROUTE_SHARE_BASE_URL>/<routeId>`) that reach the
 * activity; the app opens the [pending] route on the map and [take]s it. Other links are ignored.
 */
object RouteDeepLinkInbox {
    private val mutable = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = mutable.asStateFlow()

    /** Stores the route id of a share link and returns it; null for any other link. */
    fun deliver(dataString: String?): String? {
        val routeId = parse(dataString) ?: return null
        mutable.value = routeId
        return routeId
    }

    /** Takes the pending route id, so it is opened once. */
    fun take(): String? = mutable.getAndUpdate { null }

    /** The route id of a share link, or null. */
    fun parse(dataString: String?): String? {
        val uri = dataString?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return null
        val base = Uri.parse(ROUTE_SHARE_BASE_URL)
        if (!uri.scheme.equals(base.scheme, ignoreCase = true) || !uri.host.equals(base.host, ignoreCase = true)) return null
        val segments = uri.pathSegments
        val prefix = base.pathSegments
        if (segments.size != prefix.size + 1 || segments.subList(0, prefix.size) != prefix) return null
        return segments.last().takeIf { it.isNotBlank() }
    }
}
