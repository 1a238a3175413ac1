package app.valrodex.core.network

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Inbox of the OAuth return link `valrodex://auth/oauth?...` that reaches the activity; the login
 * screen takes the parsed [OAuthRedirect] from [pending]. Other links are ignored.
 */
object OAuthDeepLink {
    private val mutable = MutableStateFlow<OAuthRedirect?>(null)
    val pending: StateFlow<OAuthRedirect?> = mutable.asStateFlow()

    fun deliver(dataString: String?) {
        val redirect = parse(dataString) ?: return
        mutable.value = redirect
    }

    /** Takes the pending redirect, so it is handled once. */
    fun take(): OAuthRedirect? = mutable.value.also { mutable.value = null }

    /** Null for anything that is not the OAuth return link. */
    fun parse(dataString: String?): OAuthRedirect? {
        val uri = dataString?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return null
        if (uri.scheme != OAuthConfig.SCHEME || uri.host != OAuthConfig.HOST || uri.path != OAuthConfig.PATH) return null
        val error = uri.getQueryParameter("error")?.takeIf { it.isNotBlank() }
        val challenge = uri.getQueryParameter("challenge")?.takeIf { it.isNotBlank() }
        val ticket = uri.getQueryParameter("ticket")?.takeIf { it.isNotBlank() }
        return when {
            error != null -> OAuthRedirect.Failure(error)
            challenge != null -> OAuthRedirect.TwoFactorRequired(challenge)
            ticket != null -> OAuthRedirect.Ticket(ticket)
            else -> OAuthRedirect.Invalid
        }
    }
}
