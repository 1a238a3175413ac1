package app.valrodex.app.ui.coop

import app.valrodex.core.coop.CoopCode
import app.valrodex.core.coop.CoopLobbyDto

/**
 * Pantalla Coop: pestañas Unirse / Crear, código en edición y lobby activo.
 */
data class CoopUiState(
    val isLoading: Boolean = false,
    /** Sala donde ya estás; null = pestañas Unirse / Crear. */
    val lobby: CoopLobbyDto? = null,
    /** Código introducido al unirse. */
    val codeInput: String = "",
    /** Aviso informativo (i18n) y su argumento [noticeArg]. */
    val noticeRes: Int? = null,
    val noticeArg: String? = null,
    /** Error (i18n) con una pista opcional [errorHint]. */
    val errorRes: Int? = null,
    val errorHint: String? = null,
    val offline: Boolean = false,
) {
    /** Código completo una vez normalizado. */
    val canJoin: Boolean
        get() = CoopCode.isComplete(CoopCode.normalize(codeInput))

    /** Pista de inicio según la sala; null fuera de ella. */
    val startHintRes: Int?
        get() = lobby?.let { CoopTexts.startHintRes(it.isHost, it.status, it.memberCount) }
}
