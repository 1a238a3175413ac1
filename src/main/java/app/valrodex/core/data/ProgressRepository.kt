/*
 * Keeps the player's stats, active route run and found points in one in-memory state flow that is
 * mirrored to local storage, and sends each action to the backend while online. When a call fails
 * as offline, the action is applied locally and queued as a pending action with its own event id
 * and timestamp. The queue is replayed in order by flushPendingActions, which maps local run ids
 * to server ids. refreshStats triggers that replay and the outbox flush after each successful
 * fetch. All public calls return Result, and the mutating ones map failures into ApiException
 * codes.
 */
package app.valrodex.core.data

import app.valrodex.core.model.ActivitySyncRequest
import app.valrodex.core.model.CharacterAppearance
import app.valrodex.core.model.CollectFindRequest
import app.valrodex.core.model.CompleteStopRequest
import app.valrodex.core.model.EmptyBody
import app.valrodex.core.model.HistoryEventDto
import app.valrodex.core.model.PresenceRequest
import app.valrodex.core.model.PresenceResponse
import app.valrodex.core.model.RouteRunDto
import app.valrodex.core.model.StartRunRequest
import app.valrodex.core.model.StopCompletionDto
import app.valrodex.core.model.UpdateProfileRequest
import app.valrodex.core.model.UserProfileDto
import app.valrodex.core.model.UserStatsDto
import app.valrodex.core.model.VisibilityRequest
import app.valrodex.core.model.unlockRules
import app.valrodex.core.network.ApiException
import app.valrodex.core.network.ValrodexApi
import app.valrodex.core.network.isOfflineFailure
import app.valrodex.core.network.serverMessageOrNull
import app.valrodex.core.network.toErrorCode
import app.valrodex.core.packs.LocalPackContent
import app.valrodex.core.progress.ActivityOutbox
import app.valrodex.core.progress.PendingProgressAction
import app.valrodex.core.progress.ProgressLocalStore
import app.valrodex.core.progress.PuzzleAnswers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException
import java.time.Instant
import java.util.UUID

/**
 * Syncs profile, stats and run progress with the backend, queueing actions locally while offline.
 */
class ProgressRepository(
    private val api: ValrodexApi,
    private val authRepository: AuthRepository,
    private val outbox: ActivityOutbox,
    private val localStore: ProgressLocalStore,
    private val localPack: LocalPackContent,
) {
    /**
     * Seeded from the local store so the last saved stats can be shown before any network call; it
     * is null only if nothing was ever saved.
     */
    private val _stats = MutableStateFlow(localStore.loadStats())
    val stats: StateFlow<UserStatsDto?> = _stats.asStateFlow()

    /**
     * Mirrors the size of the pending action queue. It is refreshed after every enqueue or save of
     * the queue, so the UI can show how many actions are still unsynced.
     */
    private val _pendingCount = MutableStateFlow(localStore.pendingCount())
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    /**
     * Read straight from the current stats, so it changes whenever applyRun or publishStats
     * replaces the stats value.
     */
    val activeRun: RouteRunDto?
        get() = _stats.value?.activeRun

    /** Ids of collected find points. */
    val collectedFindIds: Set<String>
        get() = _stats.value?.collectedFindIds?.toSet().orEmpty()

    /**
     * On success it publishes the fresh stats first and then replays queued actions and outbox
     * events. Failures in that replay are swallowed and do not change the returned stats.
     */
    suspend fun refreshStats(): Result<UserStatsDto> = runCatching {
        ensureSession()
        try {
            val stats = authRepository.withAuthRetry { api.meStats().stats }
            publishStats(stats)
            flushPendingQuietly()
            flushOutboxQuietly()
            stats
        } catch (error: Throwable) {
            // When offline, the cached stats are returned as a success instead of an error. The
            // local store takes priority over the in-memory value, and an empty UserStatsDto is
            // used when neither exists.
            if (error.isOfflineFailure()) {
                val cached = localStore.loadStats() ?: _stats.value ?: UserStatsDto()
                _stats.value = cached
                cached
            } else {
                throw error
            }
        }
    }.recoverCatching { throw it.toDomainError() }

    suspend fun getProfile(): Result<UserProfileDto> = runCatching {
        ensureSession()
        authRepository.withAuthRetry { api.getProfile().profile }
    }.recoverCatching { throw it.toDomainError() }

    suspend fun history(limit: Int = 50): Result<List<HistoryEventDto>> = runCatching {
        ensureSession()
        authRepository.withAuthRetry { api.meHistory(limit).history }
    }.recoverCatching { throw it.toDomainError() }

    /**
     * Trims the display name, so "  Ana " is sent as "Ana". A blank avatar id falls back to
     * "humanoid_v1", and a tag that is blank after trimming is sent as null.
     */
    suspend fun putProfile(
        displayName: String,
        gender: String,
        avatarId: String,
        tag: String? = null,
        appearance: CharacterAppearance? = null,
    ): Result<UserProfileDto> = runCatching {
        ensureSession()
        authRepository.withAuthRetry {
            api.putProfile(
                UpdateProfileRequest(
                    displayName.trim(),
                    gender,
                    avatarId.ifBlank { "humanoid_v1" },
                    tag?.trim()?.takeIf { it.isNotEmpty() },
                    appearance,
                ),
            ).profile
        }
    }.recoverCatching { throw it.toDomainError() }

    /**
     * Returns the sharePosition value the server echoes back, which may differ from the argument.
     */
    suspend fun setSharePosition(sharePosition: Boolean): Result<Boolean> = runCatching {
        authRepository.withAuthRetry { api.putVisibility(VisibilityRequest(sharePosition)) }.sharePosition
    }

    /**
     * The heading is optional and is passed through as given.
     */
    suspend fun sendPresence(lat: Double, lng: Double, heading: Double? = null): Result<PresenceResponse> =
        runCatching {
            authRepository.withAuthRetry {
                api.sendPresence(PresenceRequest(lat = lat, lng = lng, heading = heading))
            }
        }

    suspend fun clearPresence(): Result<Unit> = runCatching {
        authRepository.withAuthRetry { api.clearPresence() }
        Unit
    }

    /**
     * The event id and timestamp are created before the request, so a queued offline action
     * replays with the same id and time it was first made with.
     */
    suspend fun startRun(routeId: String, lat: Double, lng: Double): Result<RouteRunDto> =
        runCatching {
            ensureSession()
            val eventId = UUID.randomUUID().toString()
            val occurredAt = Instant.now().toString()
            try {
                val run = authRepository.withAuthRetry {
                    api.startRun(
                        StartRunRequest(
                            routeId = routeId,
                            lat = lat,
                            lng = lng,
                            eventId = eventId,
                            occurredAt = occurredAt,
                        ),
                    ).run
                }
                // The server run replaces the active run in memory and is written to the local
                // store.
                applyRun(run)
                persistStats()
                run
            } catch (error: Throwable) {
                if (!error.isOfflineFailure()) throw error
                // An offline start needs the route in the local pack, both for its name and stop
                // count and to prove the route exists. Without it the call fails with
                // pack_required.
                val route = localPack.getRoute(routeId)
                    ?: throw ApiException.fromCode("pack_required")
                // The "local-" prefix marks runs that the server has not seen yet. completeStop
                // and abandonRun check this prefix to record localRunId, and the flush uses it to
                // remap ids.
                val localRunId = "local-$eventId"
                // Offline runs always start at stop position 1. If the pack gives no explicit
                // stopCount, it falls back to the number of stops, so a route listing 5 stops gets
                // stopCount 5.
                val run = RouteRunDto(
                    id = localRunId,
                    routeId = routeId,
                    status = "active",
                    startedAt = occurredAt,
                    completedAt = null,
                    lastActiveAt = occurredAt,
                    currentStopPosition = 1,
                    distanceCreditedMeters = 0.0,
                    routeName = route.name,
                    stopCount = route.stopCount ?: route.stops.size,
                    completedStops = emptyList(),
                )
                // Both localRunId and runId hold the local id, so the flush can map it to the
                // server run id once the start succeeds.
                localStore.enqueue(
                    PendingProgressAction(
                        id = eventId,
                        type = TYPE_START_RUN,
                        occurredAt = occurredAt,
                        localRunId = localRunId,
                        routeId = routeId,
                        runId = localRunId,
                        lat = lat,
                        lng = lng,
                    ),
                )
                refreshPendingCount()
                applyRun(run)
                persistStats()
                run
            }
        }.recoverCatching { throw it.toDomainError() }

    suspend fun completeStop(
        runId: String,
        method: String,
        lat: Double?,
        lng: Double?,
        puzzleAnswer: String? = null,
    ): Result<Pair<RouteRunDto, Boolean>> = runCatching {
        ensureSession()
        val eventId = UUID.randomUUID().toString()
        val occurredAt = Instant.now().toString()
        try {
            val response = authRepository.withAuthRetry {
                api.completeStop(
                    runId,
                    CompleteStopRequest(
                        method = method,
                        lat = lat,
                        lng = lng,
                        puzzleAnswer = puzzleAnswer,
                        eventId = eventId,
                        occurredAt = occurredAt,
                    ),
                )
            }
            // A finished route triggers a full refreshStats, because totals such as completed
            // routes change on the server. The Result of that refresh is not unwrapped, so a
            // refresh failure does not fail the completed stop.
            applyRun(response.run)
            if (response.routeFinished) {
                refreshStats()
            } else {
                persistStats()
            }
            response.run to response.routeFinished
        } catch (error: Throwable) {
            if (!error.isOfflineFailure()) throw error
            completeStopOffline(
                runId = runId,
                method = method,
                lat = lat,
                lng = lng,
                puzzleAnswer = puzzleAnswer,
                eventId = eventId,
                occurredAt = occurredAt,
            )
        }
    }.recoverCatching { throw it.toDomainError() }

    /**
     * Online, it stores the returned run, which clears the active run if the ids match, and then
     * refreshes stats. Offline, it can abandon only the run that is currently active in memory.
     */
    suspend fun abandonRun(runId: String): Result<RouteRunDto> = runCatching {
        ensureSession()
        val eventId = UUID.randomUUID().toString()
        val occurredAt = Instant.now().toString()
        try {
            val run = authRepository.withAuthRetry {
                api.abandonRun(
                    runId,
                    EmptyBody(
                        eventId = eventId,
                        occurredAt = occurredAt,
                    ),
                ).run
            }
            applyRun(run)
            persistStats()
            refreshStats()
            run
        } catch (error: Throwable) {
            if (!error.isOfflineFailure()) throw error
            // Any run id other than the cached active run's id fails with not_found, because
            // offline there is no other copy of the run to change.
            val current = _stats.value?.activeRun?.takeIf { it.id == runId }
                ?: throw ApiException.fromCode("not_found")
            val abandoned = current.copy(
                status = "abandoned",
                completedAt = occurredAt,
                lastActiveAt = occurredAt,
            )
            // Only local ids are recorded as localRunId. A server id is queued as the runId alone.
            val localId = runId.takeIf { it.startsWith("local-") }
            localStore.enqueue(
                PendingProgressAction(
                    id = eventId,
                    type = TYPE_ABANDON_RUN,
                    occurredAt = occurredAt,
                    localRunId = localId,
                    routeId = current.routeId,
                    runId = runId,
                ),
            )
            refreshPendingCount()
            // The abandoned copy has a status other than active, so applyRun drops it from
            // activeRun.
            applyRun(abandoned)
            persistStats()
            abandoned
        }
    }.recoverCatching { throw it.toDomainError() }

    suspend fun collectFind(
        pointId: String,
        lat: Double,
        lng: Double,
        method: String = "gps",
        puzzleAnswer: String? = null,
    ): Result<Unit> = runCatching {
        ensureSession()
        val eventId = UUID.randomUUID().toString()
        val occurredAt = Instant.now().toString()
        // A puzzle answer is checked against the pack before any request is made, so a wrong
        // answer fails with puzzle_wrong even when online.
        if (method == "puzzle") {
            verifyPuzzleLocally(pointId, puzzleAnswer)
        }
        try {
            authRepository.withAuthRetry {
                api.collectFind(
                    pointId,
                    CollectFindRequest(
                        method = method,
                        lat = lat,
                        lng = lng,
                        puzzleAnswer = puzzleAnswer,
                        eventId = eventId,
                        occurredAt = occurredAt,
                    ),
                )
            }
            refreshStats()
        } catch (error: Throwable) {
            if (!error.isOfflineFailure()) throw error
            // Offline collection fails only when the pack knows neither this point nor any list of
            // points.
            if (localPack.getPoint(pointId) == null && localPack.listPoints() == null) {
                throw ApiException.fromCode("pack_required")
            }
            localStore.enqueue(
                PendingProgressAction(
                    id = eventId,
                    type = TYPE_COLLECT_FIND,
                    occurredAt = occurredAt,
                    pointId = pointId,
                    lat = lat,
                    lng = lng,
                    method = method,
                    puzzleAnswer = puzzleAnswer,
                ),
            )
            refreshPendingCount()
            val current = _stats.value ?: UserStatsDto()
            // The count goes up only for a point that has not been collected yet. A second offline
            // collect of the same point is still queued, but it does not raise findsCollected
            // again.
            if (pointId !in current.collectedFindIds) {
                publishStats(
                    current.copy(
                        findsCollected = current.findsCollected + 1,
                        collectedFindIds = current.collectedFindIds + pointId,
                    ),
                )
            }
        }
        Unit
    }.recoverCatching { throw it.toDomainError() }

    /**
     * Sends the events peeked from the outbox in one request and drops only those ids afterwards.
     * Events added while the request runs stay for the next flush. Returns the server's
     * acceptedEvents count, not the number of events sent.
     */
    suspend fun flushOutbox(): Result<Int> = runCatching {
        ensureSession()
        val events = outbox.peek()
        if (events.isEmpty()) return@runCatching 0
        val response = authRepository.withAuthRetry { api.activitySync(ActivitySyncRequest(events)) }
        outbox.drop(events.map { it.id }.toSet())
        response.stats?.let { publishStats(it) }
        response.acceptedEvents
    }.recoverCatching { throw it.toDomainError() }

    /**
     * Replays queued actions oldest first, one per loop. The queue is reloaded each time, and an
     * action is removed only after its request succeeds or the server refuses it for good, so any
     * other failure leaves it at the head for the next flush. Returns how many actions the server
     * took.
     */
    suspend fun flushPendingActions(): Result<Int> = runCatching {
        ensureSession()
        var flushed = 0
        // Maps local run ids to the server ids returned by replayed start_run actions. For
        // example, local-a becomes run-7, so a later queued complete_stop for local-a is sent to
        // run-7.
        val runIdRemap = mutableMapOf<String, String>()
        while (true) {
            val pending = localStore.loadPending()
            if (pending.isEmpty()) break
            // Only the head is processed on each pass. The reload on the next pass picks up
            // anything enqueued during the request.
            val action = pending.first()
            // A 400, 404 or 409 is the server's final answer on this action (already collected,
            // too far, gone), so it leaves the queue and the actions behind it still sync.
            val accepted = try {
                when (action.type) {
                    TYPE_START_RUN -> {
                        // A queued start_run without routeId, lat or lng throws here. That
                        // exception is not an HttpException, so it ends the flush.
                        val routeId = action.routeId ?: error("missing routeId")
                        val lat = action.lat ?: error("missing lat")
                        val lng = action.lng ?: error("missing lng")
                        val liveRun = authRepository.withAuthRetry {
                            api.startRun(
                                StartRunRequest(
                                    routeId = routeId,
                                    lat = lat,
                                    lng = lng,
                                    eventId = action.id,
                                    occurredAt = action.occurredAt,
                                ),
                            ).run
                        }
                        // Records the mapping only for actions that were queued with a local run
                        // id.
                        action.localRunId?.let { runIdRemap[it] = liveRun.id }
                        applyRun(liveRun)
                        persistStats()
                    }
                    TYPE_COMPLETE_STOP -> {
                        // Uses the mapped server id when a start_run earlier in this flush created
                        // one, and otherwise sends the stored runId unchanged.
                        val activeId = remapRunId(action.runId, runIdRemap) ?: error("missing runId")
                        val response = authRepository.withAuthRetry {
                            api.completeStop(
                                activeId,
                                CompleteStopRequest(
                                    method = action.method ?: "gps",
                                    lat = action.lat,
                                    lng = action.lng,
                                    puzzleAnswer = action.puzzleAnswer,
                                    eventId = action.id,
                                    occurredAt = action.occurredAt,
                                ),
                            )
                        }
                        applyRun(response.run)
                        persistStats()
                    }
                    TYPE_ABANDON_RUN -> {
                        val activeId = remapRunId(action.runId, runIdRemap) ?: error("missing runId")
                        val run = authRepository.withAuthRetry {
                            api.abandonRun(
                                activeId,
                                EmptyBody(
                                    eventId = action.id,
                                    occurredAt = action.occurredAt,
                                ),
                            ).run
                        }
                        applyRun(run)
                        persistStats()
                    }
                    TYPE_COLLECT_FIND -> {
                        val pointId = action.pointId ?: error("missing pointId")
                        authRepository.withAuthRetry {
                            api.collectFind(
                                pointId,
                                CollectFindRequest(
                                    method = action.method ?: "gps",
                                    lat = action.lat,
                                    lng = action.lng,
                                    puzzleAnswer = action.puzzleAnswer,
                                    eventId = action.id,
                                    occurredAt = action.occurredAt,
                                ),
                            )
                        }
                    }
                }
                true
            } catch (error: HttpException) {
                // Any other HTTP status, as well as network errors, propagates. The queue is then
                // left unsaved and this action stays first.
                if (error.code() !in FINAL_REFUSALS) throw error
                false
            }
            // Rewrites the run ids of the remaining actions with the mapping, so the saved queue
            // keeps the server ids even if this flush stops partway. localRunId is kept as it was.
            val rest = pending.drop(1).map { next ->
                val remappedRun = next.runId?.takeIf { it in runIdRemap }?.let { runIdRemap[it] } ?: next.runId
                next.copy(runId = remappedRun)
            }
            localStore.savePending(rest)
            refreshPendingCount()
            // Refused actions are dropped from the queue but are not counted.
            if (accepted) flushed++
        }
        // Wrapped on its own, so a failed stats fetch after the replay does not turn the flushed
        // count into an error.
        runCatching {
            val live = authRepository.withAuthRetry { api.meStats().stats }
            publishStats(live)
        }
        flushed
    }.recoverCatching { throw it.toDomainError() }

    /**
     * Returns the mapped id if one exists and otherwise the id as given. Null stays null, so
     * callers can report the missing runId.
     */
    private fun remapRunId(runId: String?, remap: Map<String, String>): String? {
        if (runId == null) return null
        return remap[runId] ?: runId
    }

    private fun completeStopOffline(
        runId: String,
        method: String,
        lat: Double?,
        lng: Double?,
        puzzleAnswer: String?,
        eventId: String,
        occurredAt: String,
    ): Pair<RouteRunDto, Boolean> {
        // Works only on the cached active run with a matching id, and needs its route from the
        // local pack to know which stop comes next.
        val active = _stats.value?.activeRun?.takeIf { it.id == runId }
            ?: throw ApiException.fromCode("not_found")
        val route = localPack.getRoute(active.routeId)
            ?: throw ApiException.fromCode("pack_required")
        // The stop to complete is the one whose position equals the run's currentStopPosition. If
        // no stop is at that position, the call fails with not_found.
        val stop = route.stops.firstOrNull { it.position == active.currentStopPosition }
            ?: throw ApiException.fromCode("not_found")
        if (method == "puzzle") {
            verifyPuzzleLocally(stop.point.id, puzzleAnswer)
        }
        // routeStopId falls back to the point id when the pack stop has no id of its own.
        val completion = StopCompletionDto(
            routeStopId = stop.id ?: stop.point.id,
            pointId = stop.point.id,
            position = stop.position,
            method = method,
            completedAt = occurredAt,
        )
        val completedStops = active.completedStops + completion
        // The next stop is the smallest position above the current one, so gaps are allowed. With
        // positions 1, 2 and 4, completing 2 moves to 4, and completing 4 finds no next stop and
        // finishes the route.
        val nextStop = route.stops.filter { it.position > stop.position }.minByOrNull { it.position }
        val finished = nextStop == null
        // A finished run keeps the last position as currentStopPosition. The route name and stop
        // count are filled from the pack only when the run lacks them.
        val updated = active.copy(
            status = if (finished) "completed" else "active",
            completedAt = if (finished) occurredAt else active.completedAt,
            lastActiveAt = occurredAt,
            currentStopPosition = nextStop?.position ?: stop.position,
            routeName = active.routeName ?: route.name,
            stopCount = active.stopCount ?: route.stops.size,
            completedStops = completedStops,
        )
        val localRunId = runId.takeIf { it.startsWith("local-") }
        localStore.enqueue(
            PendingProgressAction(
                id = eventId,
                type = TYPE_COMPLETE_STOP,
                occurredAt = occurredAt,
                localRunId = localRunId,
                routeId = active.routeId,
                runId = runId,
                pointId = stop.point.id,
                lat = lat,
                lng = lng,
                method = method,
                puzzleAnswer = puzzleAnswer,
            ),
        )
        refreshPendingCount()
        applyRun(updated)
        // On finish, routesCompleted goes up by one and activeRun is cleared in a single publish.
        // A finished stop does not also call persistStats, because publishStats already saves.
        if (finished) {
            val current = _stats.value ?: UserStatsDto()
            publishStats(
                current.copy(
                    routesCompleted = current.routesCompleted + 1,
                    activeRun = null,
                ),
            )
        } else {
            persistStats()
        }
        return updated to finished
    }

    /**
     * The point is looked up in the pack first, then among the stops of the active run's route. If
     * no answer hash is found, the answer passes without a check.
     */
    private fun verifyPuzzleLocally(pointId: String, puzzleAnswer: String?) {
        val point = localPack.getPoint(pointId)
            ?: localPack.getRoute(_stats.value?.activeRun?.routeId ?: "")
                ?.stops
                ?.firstOrNull { it.point.id == pointId }
                ?.point
        val answerHash = point?.unlockRules()?.answerHash
        if (answerHash != null) {
            // A blank answer counts as missing, so an answer of "  " fails with puzzle_wrong just
            // like a wrong answer.
            val answer = puzzleAnswer?.takeIf { it.isNotBlank() }
            if (answer == null || !PuzzleAnswers.matches(answer, answerHash)) {
                throw ApiException.fromCode("puzzle_wrong", 400)
            }
        }
    }

    private suspend fun flushPendingQuietly() { runCatching { flushPendingActions() } }

    private suspend fun flushOutboxQuietly() { runCatching { flushOutbox() } }

    /**
     * An active run always becomes the active run. For a run that is not active, activeRun is
     * cleared only if it has the same id. For example, abandoning r1 while r1 is active clears it,
     * but a completed r2 leaves an active r1 in place. With no current stats, empty stats with no
     * active run are created.
     */
    private fun applyRun(run: RouteRunDto) {
        val current = _stats.value
        _stats.value = when {
            run.status == "active" -> (current ?: UserStatsDto()).copy(activeRun = run)
            else -> (current ?: UserStatsDto()).copy(
                activeRun = if (current?.activeRun?.id == run.id || current == null) null else current.activeRun,
            )
        }
    }

    /**
     * Replaces the whole state and saves it. This differs from persistStats, which only saves the
     * value already held.
     */
    private fun publishStats(stats: UserStatsDto) {
        _stats.value = stats
        localStore.saveStats(stats)
    }

    private fun persistStats() { _stats.value?.let { localStore.saveStats(it) } }

    private fun refreshPendingCount() {
        _pendingCount.value = localStore.pendingCount()
    }

    /**
     * Checks only that a session object exists. It throws unauthorized with 401 before any
     * request, so offline fallbacks never run without a session.
     */
    private suspend fun ensureSession() {
        if (authRepository.session.value == null) {
            throw ApiException.fromCode("unauthorized", 401)
        }
    }

    /**
     * ApiExceptions pass through unchanged. HTTP 400, 401, 404 and 409 map to fixed codes, and
     * anything else uses toErrorCode. The message is the server's message if there is one and
     * otherwise the code, so a 409 without a body becomes conflict with message conflict.
     */
    private fun Throwable.toDomainError(): ApiException {
        if (this is ApiException) return this
        val http = this as? HttpException
        val status = http?.code()
        val code = when (status) {
            404 -> "not_found"
            409 -> "conflict"
            401 -> "unauthorized"
            400 -> "validation_error"
            else -> toErrorCode()
        }
        return ApiException(
            code,
            serverMessageOrNull() ?: code,
            status,
        )
    }

    companion object {
        /**
         * These strings are stored in queued actions and matched when the queue is replayed, so
         * queued entries must use the same values.
         */
        private const val TYPE_START_RUN = "start_run"
        private const val TYPE_COMPLETE_STOP = "complete_stop"
        private const val TYPE_ABANDON_RUN = "abandon_run"
        private const val TYPE_COLLECT_FIND = "collect_find"
        /**
         * Statuses treated as the server's final refusal, which remove an action from the queue
         * without counting it.
         */
        private val FINAL_REFUSALS = setOf(400, 404, 409)
    }
}
