package app.valrodex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.valrodex.app.R
import app.valrodex.core.network.ApiException
import app.valrodex.core.settings.TravelMode
import java.io.IOException

/**
 * Maps an error to a localized message: known API error codes and connection failures
 * first, then the server's `serverMessage`, then the exception message, else a generic text.
 */
@Composable
fun errorText(error: Throwable): String {
    val api = error as? ApiException
    val code = api?.code
    val resId = when {
        // Any IOException counts as a lost connection, whatever its code, even when it is not an
        // ApiException.
        code == "network_error" || error is IOException -> R.string.error_no_connection
        code == "invalid_credentials" -> R.string.error_invalid_credentials
        code == "email_taken" -> R.string.error_email_taken
        code == "puzzle_wrong" -> R.string.error_puzzle_wrong
        code == "unauthorized" -> R.string.error_unauthorized
        code == "pack_required" -> R.string.error_pack_required
        code == "pack_empty" -> R.string.error_pack_empty
        code == "pack_invalid_path" -> R.string.error_pack_invalid_path
        code == "pack_write_failed" -> R.string.error_pack_write_failed
        code == "pack_download_failed" -> R.string.error_pack_download_failed
        else -> null
    }
    if (resId != null) return stringResource(resId)
    // The server message wins. A raw exception message is shown only for non-API errors and only
    // if it isn't blank. An ApiException with no server message gets the generic text.
    return api?.serverMessage
        ?: error.message?.takeIf { it.isNotBlank() && api == null }
        ?: stringResource(R.string.error_unexpected)
}

/** Human-readable label for the given travel mode. */
@Composable
fun travelModeLabel(mode: TravelMode): String = stringResource(
    when (mode) {
        TravelMode.FOOT -> R.string.travel_mode_foot
        TravelMode.BIKE -> R.string.travel_mode_bike
        TravelMode.SCOOTER -> R.string.travel_mode_scooter
    },
)
