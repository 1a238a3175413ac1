package app.valrodex.app.ui.map

import androidx.compose.runtime.MutableState

import app.valrodex.core.model.NpcBotDto
import app.valrodex.core.model.NpcGiftRequest
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.httpStatusOrNull
import app.valrodex.core.network.serverMessageOrNull
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends the NPC gift request, then writes the outcome into [npcMessage].
 */
internal suspend fun sendNpcGift(
    api: ValrodexApi,
    bot: NpcBotDto,
    lat: Double,
    lng: Double,
    npcMessage: MutableState<String?>,
) {
    // Any failure from the call except cancellation becomes a message here instead of being
    // thrown to the caller.
    val result = runCatching { api.botGift(bot.code, NpcGiftRequest(lat, lng)) }
    // On success, a missing point or name shows "znajdźka". On failure, the server's text wins,
    // then the HTTP status, then "błąd sieci" when neither exists.
    npcMessage.value = result.fold(
        onSuccess = { gift ->
            "Dar: ${gift.point?.name ?: "znajdźka"} ✓"
        },
        onFailure = { throwable ->
            if (throwable is CancellationException) throw throwable
            throwable.serverMessageOrNull()
                ?: "Nie udało się (${throwable.httpStatusOrNull() ?: "błąd sieci"})"
        },
    )
}
