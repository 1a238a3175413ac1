package app.valrodex.app.ui.login

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.app.ui.common.errorText
import app.valrodex.core.network.errorCodeOrNull

/** OAuth error codes that are rendered through [oauthErrorText] rather than the generic error text. */
private val OAUTH_CODES_WITH_TEXT =
    setOf(
        "link_required",
        "identity_taken",
        "account_disabled",
        "oauth_denied",
        "provider_not_configured",
        "invalid_ticket",
        "invalid_redirect_uri",
        "invalid_state",
    )

/**
 * Codes without a dedicated string, including invalid_redirect_uri and invalid_state, fall back to
 * the generic OAuth failure text.
 */
@Composable
fun oauthErrorText(code: String): String =
    stringResource(
        when (code) {
            "provider_not_configured" -> R.string.oauth_error_not_configured
            "link_required" -> R.string.oauth_error_link_required
            "invalid_ticket" -> R.string.oauth_error_ticket_invalid
            "identity_taken" -> R.string.oauth_error_identity_taken
            "oauth_denied" -> R.string.oauth_error_denied
            "account_disabled" -> R.string.oauth_error_account_disabled
            else -> R.string.oauth_error_failed
        },
    )

/**
 * Renders a thrown exchange/authorize error as a string: a known backend OAuth error code
 * ([oauthErrorText]) if one could be extracted, otherwise the generic [errorText] fallback.
 */
@Composable
fun oauthExchangeErrorText(error: Throwable): String {
    val code = error.errorCodeOrNull()
    // Only listed codes get OAuth-specific text. An unlisted code, or no extractable code, uses
    // errorText instead.
    return if (code != null && code in OAUTH_CODES_WITH_TEXT) {
        oauthErrorText(code)
    } else {
        errorText(error)
    }
}

/**
 * Opens the provider's authorize URL in an external activity. Returns false when no activity
 * can handle it or launching is not permitted.
 */
fun openOAuthUrl(
    context: Context,
    url: String,
): Boolean =
    try {
        // Both caught failures return false, so the caller can report the problem instead of
        // crashing. Any other exception still propagates.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (_: ActivityNotFoundException) {
        false
    } catch (_: SecurityException) {
        false
    }
