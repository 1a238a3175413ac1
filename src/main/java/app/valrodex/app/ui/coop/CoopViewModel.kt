package app.valrodex.app.ui.coop

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.valrodex.core.coop.CoopApi
import app.valrodex.core.coop.CoopCode
import app.valrodex.core.coop.CoopCreateLobbyRequest
import app.valrodex.core.coop.CoopLobbyDto
import app.valrodex.core.data.AuthRepository
import app.valrodex.core.data.withAuthRetry
import app.valrodex.core.network.errorCodeOrNull
import app.valrodex.core.network.httpStatusOrNull
import app.valrodex.core.network.isOfflineFailure
import app.valrodex.core.network.serverMessageOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for the co-op lobby hub: runs the lobby calls through [withAuthRetry] and maps their
 * results into [CoopUiState].
 *
 * Notices and errors are carried as resource ids ([CoopUiState.noticeRes] / [CoopUiState.errorRes]);
 * the raw server message rides separately on [CoopUiState.errorHint].
 * While this player is a member of a lobby, it is polled every [POLL_INTERVAL_MS] milliseconds.
 */
@Suppress("TooManyFunctions")
class CoopViewModel(
    private val coopApi: CoopApi,
    private val authRepository: AuthRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(CoopUiState())
    val uiState: StateFlow<CoopUiState> = _uiState.asStateFlow()

    private var pollJob: Job? = null

    /** The invitation of the current lobby, if any. */
    val invitation: String?
        get() = _uiState.value.lobby?.invitation

    init {
        refreshMine()
    }

    /** Loads the current user's lobby and starts or stops polling accordingly. */
    fun refreshMine() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorRes = null, errorHint = null) }
            runCatching { authRepository.withAuthRetry { coopApi.myLobby() }.lobby }
                .onSuccess { lobby ->
                    _uiState.update { it.copy(isLoading = false, lobby = lobby) }
                    if (lobby == null) stopPolling() else startPolling()
                }
                .onFailure { error -> fail(error) }
        }
    }

    /** Re-fetches the current lobby; falls back to [refreshMine] if there is no lobby yet. */
    fun refresh() {
        // Without a lobby code there is nothing to fetch by, so the user's own lobby is looked up
        // instead.
        val code = _uiState.value.lobby?.code
        if (code == null) {
            refreshMine()
            return
        }
        viewModelScope.launch {
            // Unlike the other calls, this does not set loading first; publish still resets it.
            fetchLobby(code)
                .onSuccess { lobby -> publish(lobby) }
                .onFailure { error -> fail(error) }
        }
    }

    fun createLobby(routeId: String? = null) {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, noticeRes = null, errorRes = null, errorHint = null) }
            runCatching { authRepository.withAuthRetry { coopApi.createLobby(CoopCreateLobbyRequest(routeId = routeId)) }.lobby }
                .onSuccess { lobby ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            lobby = lobby,
                            codeInput = "",
                            noticeRes = CoopTexts.createdNoticeRes(),
                            noticeArg = lobby?.code,
                        )
                    }
                    startPolling()
                }
                .onFailure { error -> fail(error) }
        }
    }

    /** Stores the normalized invitation code as the user edits it and clears notices and errors. */
    fun onCodeInputChange(value: String) {
        _uiState.update {
            // `noticeArg` is always set or cleared together with `noticeRes`, as the notice's argument.
            it.copy(codeInput = CoopCode.normalize(value), noticeRes = null, noticeArg = null, errorRes = null, errorHint = null)
        }
    }

    /** Joins by the typed (or given) invitation code; shows a notice instead when the code is invalid. */
    fun join(code: String = _uiState.value.codeInput) {
        // An invalid code never reaches the backend and does not set loading.
        CoopTexts.codeProblemRes(code)?.let { problem ->
            _uiState.update { it.copy(noticeRes = problem, noticeArg = null) }
            return
        }
        // Normalized again because a caller may pass a code that did not come through
        // onCodeInputChange.
        val normalized = CoopCode.normalize(code)
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, noticeRes = null, errorRes = null, errorHint = null) }
            runCatching { authRepository.withAuthRetry { coopApi.joinLobby(normalized) } }
                .onSuccess { result ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            lobby = result.lobby,
                            codeInput = "",
                            noticeRes = CoopTexts.joinedNoticeRes(result.alreadyMember),
                            noticeArg = result.lobby?.code ?: normalized,
                        )
                    }
                    startPolling()
                }
                .onFailure { error -> fail(error) }
        }
    }

    fun leave() {
        val lobby = _uiState.value.lobby ?: return
        val code = lobby.code ?: return
        // Captured before the request, because a successful leave replaces the lobby in state.
        val wasHost = _uiState.value.lobby?.isHost == true
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, noticeRes = null, errorRes = null, errorHint = null) }
            runCatching { authRepository.withAuthRetry { coopApi.leaveLobby(code) } }
                .onSuccess { result ->
                    val next = result.lobby?.takeIf { it.isMember && !it.isClosed }
                    // When the host left and the lobby goes on, the notice names the new host.
                    val newHost = if (wasHost && next != null) next.host?.label else null
                    _uiState.update {
                        // Here `noticeArg` carries the new host's label for the notice rather than an
                        // invitation code; it is null when no new host is named.
                        it.copy(isLoading = false, lobby = next, noticeRes = CoopTexts.leftNoticeRes(newHost != null), noticeArg = newHost)
                    }
                    // Polling continues only while this player is still in an open lobby.
                    if (next == null) stopPolling()
                }
                .onFailure { error -> fail(error) }
        }
    }

    /** Starts the current lobby. */
    fun start() {
        val lobby = _uiState.value.lobby ?: return
        val code = lobby.code ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, noticeRes = null, errorRes = null, errorHint = null) }
            runCatching { authRepository.withAuthRetry { coopApi.startLobby(code) } }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(isLoading = false, lobby = response.lobby, noticeRes = CoopTexts.startedNoticeRes(), noticeArg = null)
                    }
                    startPolling()
                }
                .onFailure { error -> fail(error) }
        }
    }

    fun notifyCopied() {
        _uiState.update { it.copy(noticeRes = CoopTexts.copiedNoticeRes(), noticeArg = null) }
    }

    /** Clears the lobby locally without contacting the backend. */
    fun clearLobby() {
        // Cancel first so an in-flight poll cannot publish the lobby again after it is cleared
        // here.
        stopPolling()
        _uiState.update { it.copy(lobby = null, noticeRes = null, noticeArg = null, errorRes = null, errorHint = null) }
    }

    fun dismissNotice() {
        _uiState.update { it.copy(noticeRes = null, noticeArg = null) }
    }

    fun dismissError() {
        // Also resets the offline flag set by fail.
        _uiState.update { it.copy(errorRes = null, errorHint = null, offline = false) }
    }

    private fun startPolling() {
        // Only one poll loop runs at a time; create, join, start and refresh can all call this
        // while a loop is already active, and those calls do nothing.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                delay(POLL_INTERVAL_MS)
                val lobby = _uiState.value.lobby
                // Read the state again each round, since clearLobby or leave may have replaced the
                // lobby during the delay.
                if (lobby == null || !lobby.isMember) break // gone or out â†’ stop polling
                // Failed polls are ignored; the next round tries again.
                val result = fetchLobby(lobby.code)
                if (result.isSuccess) {
                    val fetched = result.getOrNull()
                    publish(fetched)
                    // The fetched result is published before breaking, so a lobby that is gone or
                    // that this player has left still reaches the UI.
                    if (fetched == null || !fetched.isMember) break
                }
            }
            // Reached only when the loop stops by itself, so a later startPolling launches a fresh
            // loop. When cancelled, stopPolling clears the field instead.
            pollJob = null
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun fetchLobby(code: String): Result<CoopLobbyDto?> = runCatching {
        authRepository.withAuthRetry { coopApi.lobby(code) }.lobby
    }

    private fun publish(lobby: CoopLobbyDto?) {
        _uiState.update { it.copy(isLoading = false, lobby = lobby) }
    }

    private fun fail(error: Throwable) {
        // An offline failure always shows the fixed offline text, whatever error code or HTTP
        // status it carries.
        val offlineError = error.isOfflineFailure()
        _uiState.update {
            it.copy(
                isLoading = false,
                errorRes = if (offlineError) CoopTexts.OFFLINE else CoopTexts.errorTextRes(error.errorCodeOrNull(), error.httpStatusOrNull()),
                // The raw server message, if any, shown as-is.
                errorHint = error.serverMessageOrNull(),
                offline = offlineError,
            )
        }
    }

    companion object {
        /**
         * 5_000 ms, so one lobby fetch every 5 seconds while polling.
         */
        const val POLL_INTERVAL_MS = 5_000L

        /** Factory for `ViewModelProvider`, wiring the dependencies by hand. */
        fun factory(coopApi: CoopApi, authRepository: AuthRepository): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // Always builds a CoopViewModel, whatever modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = CoopViewModel(coopApi, authRepository) as T
            }
    }
}
