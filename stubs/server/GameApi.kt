/*
 * Stand-in for the game's server (see GameServer.kt): the endpoints the app calls, relative to the
 * API root `/api/`. Each answer is computed from GameState and the request; errors are
 * `{"error": code, "message": text}` with the statuses the app branches on.
 */
package app.valrodex.stub.server

import app.valrodex.stub.server.GameState.Companion.distanceMeters
import app.valrodex.stub.server.GameState.Companion.lineString
import app.valrodex.stub.server.GameState.Companion.pathMeters
import app.valrodex.stub.server.GameState.Companion.sha256
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal class GameApi(private val server: GameServer) {
    private val s: GameState get() = server.state

    fun routes(): List<Route> = listOf(
        // accounts and sessions
        Route("POST", "auth/register", false) { register(it) },
        Route("POST", "auth/login", false) { login(it) },
        Route("POST", "auth/refresh", false) { refresh(it) },
        Route("POST", "auth/guest", false) { ok(s.session(s.newAccount("guest-${s.randomString(10, LOWER)}@guest.valrodex.local", null, "guest"))) },
        Route("POST", "auth/guest/upgrade", true) { upgradeGuest(it) },
        Route("POST", "auth/change-password", true) { changePassword(it) },
        Route("GET", "auth/oauth/providers", false) { ok(obj("providers" to s.oauthProviders)) },
        Route("GET", "auth/oauth/{provider}/start", false) { oauthStart(it) },
        Route("POST", "auth/oauth/exchange", false) { oauthExchange(it) },
        Route("GET", "me", true) { ok(obj("user" to s.userJson(it.user))) },
        Route("DELETE", "me", true) { deleteAccount(it) },
        Route("DELETE", "me/guest", true) { deleteGuest(it) },
        Route("GET", "me/profile", true) { ok(obj("profile" to s.profileJson(it.user))) },
        Route("PUT", "me/profile", true) { putProfile(it) },
        Route("PUT", "me/visibility", true) { putVisibility(it) },
        // content
        Route("GET", "packs", true) { c -> ok(obj("packs" to listOfNotNull(s.packJson(server.apiRoot).takeIf { c.query["city"].let { q -> q == null || q == it.str("city") } }))) },
        Route("GET", "packs/{id}", true) { c -> ok(obj("pack" to pack { it.str("id") == c.param("id") })) },
        Route("GET", "packs/{city}/latest", true) { c -> ok(obj("pack" to pack { it.str("city") == c.param("city") })) },
        Route("GET", "packs/{id}/files/{path}", false) { packFile(it) },
        Route("GET", "points", false) { points(it) },
        Route("GET", "routes", false) { ok(obj("routes" to s.routes.filter { it.bool("isPublished") == true }.map(s::routeJson))) },
        Route("GET", "routes/{id}", false) { ok(obj("route" to s.routeJson(publishedRoute(it.param("id"))))) },
        Route("GET", "bots/routes", false) { botRoutes(it) },
        Route("GET", "bots", false, optionalAuth = true) { bots(it) },
        Route("POST", "bots/{code}/gift", true) { gift(it) },
        Route("GET", "texts", false) { texts(it) },
        Route("GET", "updates/latest.json", false) { latestRelease() },
        Route("GET", "updates/{file}", false) { releaseFile(it) },
        // progress
        Route("GET", "me/stats", true) { ok(obj("stats" to s.statsJson(it.user))) },
        Route("GET", "me/history", true) { history(it) },
        Route("GET", "me/badges", true) { ok(s.badgesJson(it.user)) },
        Route("GET", "me/runs", true) { c -> ok(obj("runs" to c.user.runs.reversed().filter { r -> c.query["status"].let { it == null || it == r.status } }.map(s::runJson))) },
        Route("POST", "runs", true) { startRun(it) },
        Route("POST", "runs/{id}/complete-stop", true) { completeStop(it) },
        Route("POST", "runs/{id}/complete", true) { completeRun(it) },
        Route("POST", "runs/{id}/abandon", true) { abandonRun(it) },
        Route("POST", "finds/{pointId}/collect", true) { collectFind(it) },
        Route("POST", "activity/sync", true) { activitySync(it) },
        Route("POST", "routing/approach", true) { approach(it) },
        Route("POST", "presence", true) { presence(it) },
        Route("DELETE", "presence", true) { it.user.presence = null; ok(obj("ok" to true)) },
        Route("POST", "me/crash-report", true) { crashReport(it) },
        Route("POST", "me/integrity", true) { integrityReport(it) },
        Route("GET", "me/integrity", true) { ok(s.integrityJson(it.user)) },
        Route("POST", "me/distance", true) { distanceReport(it) },
        Route("GET", "me/distance", true) { distanceSummary(it) },
        // coop
        Route("POST", "coop/lobbies", true) { createLobby(it) },
        Route("GET", "coop/lobbies/mine", true) { c -> ok(obj("lobby" to myLobby(c.user)?.let { lobbyJson(it, c.user) })) },
        Route("GET", "coop/lobbies/{code}", true) { c -> ok(obj("lobby" to lobbyJson(lobby(c), c.user))) },
        Route("POST", "coop/lobbies/{code}/join", true) { joinLobby(it) },
        Route("POST", "coop/lobbies/{code}/leave", true) { leaveLobby(it) },
        Route("POST", "coop/lobbies/{code}/position", true) { lobbyPosition(it) },
        Route("POST", "coop/lobbies/{code}/start", true) { startLobby(it) },
        // rewards
        Route("GET", "rewards/catalog", true) { c -> ok(obj("balance" to s.balanceJson(c.user), "items" to s.catalog.map { catalogItem(c.user, it) })) },
        Route("GET", "me/tokens", true) { wallet(it) },
        Route("POST", "rewards/redeem", true) { redeem(it) },
    )

    // --- accounts

    private fun validCredentials(email: String, password: String) {
        if (!EMAIL.matches(email)) throw ApiError(400, "validation_error", "Enter a valid e-mail address")
        if (password.length < MIN_PASSWORD) throw ApiError(400, "validation_error", "The password needs at least $MIN_PASSWORD characters")
    }

    private fun register(c: Call): Reply {
        val email = c.body.need("email").trim()
        val password = c.body.need("password")
        validCredentials(email, password)
        if (s.accountByEmail(email) != null) throw ApiError(409, "email_taken", "This e-mail already has an account")
        return ok(s.session(s.newAccount(email, password, "user")))
    }

    private fun login(c: Call): Reply {
        val account = s.accountByEmail(c.body.need("email").trim())
        if (account == null || account.password == null || account.password != c.body.need("password")) {
            throw ApiError(401, "invalid_credentials", "Wrong e-mail or password")
        }
        return ok(s.session(account))
    }

    private fun refresh(c: Call): Reply {
        val userId = s.refreshTokens.remove(c.body.need("refreshToken"))
            ?: throw ApiError(401, "unauthorized", "Invalid refresh token")
        val account = s.accounts[userId] ?: throw ApiError(401, "unauthorized", "Account no longer exists")
        return ok(s.session(account))
    }

    private fun upgradeGuest(c: Call): Reply {
        val a = c.user
        if (!a.isGuest) throw ApiError(409, "conflict", "Only a guest account can be upgraded")
        val email = c.body.need("email").trim()
        val password = c.body.need("password")
        validCredentials(email, password)
        if (s.accountByEmail(email) != null) throw ApiError(409, "email_taken", "This e-mail already has an account")
        a.email = email
        a.password = password
        a.role = "user"
        s.revokeTokens(a)
        return ok(s.session(a))
    }

    private fun changePassword(c: Call): Reply {
        val a = c.user
        if (a.password == null || a.password != c.body.need("currentPassword")) {
            throw ApiError(401, "invalid_credentials", "The current password is wrong")
        }
        val next = c.body.need("newPassword")
        if (next.length < MIN_PASSWORD) throw ApiError(400, "validation_error", "The password needs at least $MIN_PASSWORD characters")
        a.password = next
        s.revokeTokens(a)
        return ok(s.session(a))
    }

    private fun deleteAccount(c: Call): Reply {
        val a = c.user
        if (c.body.str("confirm") != "DELETE") throw ApiError(400, "validation_error", "Type DELETE to confirm")
        val deleted = obj("events" to a.history.size, "finds" to a.finds.size, "runs" to a.runs.size)
        s.deleteAccount(a)
        return ok(obj("ok" to true, "deleted" to deleted))
    }

    private fun deleteGuest(c: Call): Reply {
        if (!c.user.isGuest) throw ApiError(403, "forbidden", "Not a guest account")
        s.deleteAccount(c.user)
        return Reply(204, null)
    }

    private fun oauthStart(c: Call): Reply {
        val redirect = c.query["redirect_uri"]
        if (redirect.isNullOrBlank() || !redirect.startsWith("valrodex://")) {
            throw ApiError(400, "invalid_redirect_uri", "redirect_uri must be the app's link")
        }
        val provider = c.param("provider")
        val enabled = s.oauthProviders.any { it.str("id") == provider && it.bool("enabled") == true }
        val query = if (!enabled) {
            "error=provider_not_configured"
        } else {
            val ticket = "tk-" + s.randomString(24, LOWER)
            // The ticket is issued at once for a fixed player identity of the provider, with no
            // sign-in at the provider, which an OAuth flow would normally send the user through.
            s.oauthTickets[ticket] = "$provider:player" to s.now().plusSeconds(300)
            "ticket=" + URLEncoder.encode(ticket, Charsets.UTF_8)
        }
        val location = redirect + (if ('?' in redirect) "&" else "?") + query
        return Reply(302, null, headers = mapOf("Location" to location))
    }

    private fun oauthExchange(c: Call): Reply {
        val (identity, expires) = s.oauthTickets.remove(c.body.need("ticket"))
            ?: throw ApiError(400, "invalid_ticket", "Unknown or used ticket")
        if (!s.now().isBefore(expires)) throw ApiError(400, "invalid_ticket", "The ticket expired")
        val account = s.accounts.values.firstOrNull { it.oauthIdentity == identity }
            ?: s.newAccount("player@${identity.substringBefore(':')}.oauth.valrodex.local", null, "user").also { it.oauthIdentity = identity }
        return ok(JsonObject(s.session(account) + obj("twoFactorRequired" to false)))
    }

    private fun putProfile(c: Call): Reply {
        val a = c.user
        val name = c.body.need("displayName").trim()
        if (name.length > 32) throw ApiError(400, "validation_error", "The name is too long")
        val tag = c.body.str("tag")?.trim()?.replace("#", "")?.uppercase()?.takeIf { it.isNotEmpty() }
        if (tag != null && !TAG.matches(tag)) throw ApiError(400, "validation_error", "A tag is 3 to 5 letters or digits")
        val finalTag = tag ?: a.tag.ifBlank { freeTag(name, a) }
        if (s.accounts.values.any { it !== a && it.displayName.equals(name, true) && it.tag == finalTag }) {
            throw ApiError(409, "conflict", "$name#$finalTag is taken")
        }
        a.displayName = name
        a.tag = finalTag
        a.gender = c.body.need("gender")
        a.avatarId = c.body.need("avatarId")
        (c.body["appearance"] as? JsonObject)?.let { a.appearance = it }
        a.profileUpdatedAt = s.now()
        return ok(obj("profile" to s.profileJson(a)))
    }

    private fun freeTag(name: String, a: Account): String {
        while (true) {
            val tag = s.randomString(4, CODE_ALPHABET)
            if (s.accounts.values.none { it !== a && it.displayName.equals(name, true) && it.tag == tag }) return tag
        }
    }

    private fun putVisibility(c: Call): Reply {
        val share = c.body.bool("sharePosition") ?: throw ApiError(400, "validation_error", "sharePosition is required")
        c.user.sharePosition = share
        if (!share) c.user.presence = null
        return ok(obj("sharePosition" to share))
    }

    // --- content

    private fun pack(match: (JsonObject) -> Boolean): JsonObject =
        s.packJson(server.apiRoot).takeIf(match) ?: throw ApiError(404, "not_found", "No such pack")

    private fun packFile(c: Call): Reply {
        if (c.param("id") != s.pack.str("id")) throw ApiError(404, "not_found", "No such pack")
        val bytes = s.packFiles[c.param("path")] ?: throw ApiError(404, "not_found", "No such file")
        return Reply(200, bytes)
    }

    private fun points(c: Call): Reply {
        val city = c.query["city"]
        val kind = c.query["kind"]
        val list = s.points.values.filter {
            it.bool("isPublished") == true &&
                (city == null || (it.str("city") ?: s.cityId) == city) &&
                (kind == null || (it.str("kind") ?: "stop") == kind)
        }
        return ok(obj("points" to list))
    }

    private fun publishedRoute(id: String): JsonObject =
        s.route(id)?.takeIf { it.bool("isPublished") == true } ?: throw ApiError(404, "not_found", "No route $id")

    private fun botsOf(c: Call): List<JsonObject> {
        val city = c.query["city"]
        val inactive = c.query["includeInactive"] == "1"
        return s.bots.filter { (city == null || (it.str("city") ?: s.cityId) == city) && (inactive || it.bool("active") != false) }
    }

    private fun bots(c: Call): Reply {
        val lat = c.query["lat"]?.toDoubleOrNull()
        val lng = c.query["lng"]?.toDoubleOrNull()
        val list = botsOf(c).map { bot ->
            val (bLat, bLng, bearing, offset) = s.botPlace(bot)
            val code = bot.need("code")
            val gift = bot["gift"] as? JsonObject
            val cooling = c.account?.gifts?.get(code)?.let { giftReadyAt(it, gift) }?.isAfter(s.now()) == true
            obj(
                "code" to code,
                "name" to bot.str("name"),
                "kind" to bot.str("kind"),
                "city" to (bot.str("city") ?: s.cityId),
                "modelRef" to bot.str("modelRef"),
                "icon" to bot.str("icon"),
                "lat" to bLat,
                "lng" to bLng,
                "bearing" to bearing,
                "speedMps" to (bot.dbl("speedMps") ?: 1.4),
                "active" to (bot.bool("active") != false),
                "distanceMeters" to if (lat != null && lng != null) distanceMeters(lat to lng, bLat to bLng).toInt() else null,
                "gift" to gift?.takeIf { !cooling }?.let { obj("pointId" to it.str("pointId"), "cooldownHours" to (it.int("cooldownHours") ?: 24)) },
                "routeVersion" to s.botRouteVersion(bot),
                "routeMeters" to s.botRouteMeters(bot).toInt(),
                "routeOffsetMeters" to offset,
                "routeSource" to "seed",
            )
        }
        return ok(obj("city" to (c.query["city"] ?: s.cityId), "serverTime" to s.now().toString(), "count" to list.size, "bots" to list))
    }

    private fun botRoutes(c: Call): Reply {
        val codes = c.query["codes"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet()
        val list = botsOf(c).filter { codes == null || it.str("code") in codes }.map { bot ->
            val loop = s.botPath(bot).let { it + it.first() }
            obj(
                "code" to bot.str("code"),
                "version" to s.botRouteVersion(bot),
                "meters" to pathMeters(loop).toInt(),
                "source" to "seed",
                "points" to loop.map { obj("lat" to it.first, "lng" to it.second) },
            )
        }
        return ok(obj("city" to (c.query["city"] ?: s.cityId), "serverTime" to s.now().toString(), "count" to list.size, "routes" to list))
    }

    private fun giftReadyAt(last: Instant, gift: JsonObject?): Instant =
        last.plus(Duration.ofHours((gift?.int("cooldownHours") ?: 24).toLong()))

    private fun gift(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val lat = c.body.needDouble("lat")
        val lng = c.body.needDouble("lng")
        val bot = s.bots.firstOrNull { it.str("code") == c.param("code") && it.bool("active") != false }
            ?: throw ApiError(404, "not_found", "No such bot")
        val gift = bot["gift"] as? JsonObject ?: throw ApiError(404, "no_gift", "${bot.str("name")} has nothing to give")
        val cooldown = gift.int("cooldownHours") ?: 24
        val day = s.today().toString()
        val (bLat, bLng) = s.botPlace(bot)
        val distance = distanceMeters(lat to lng, bLat to bLng).toInt()
        if (distance > s.giftRadiusMeters) {
            throw ApiError(400, "too_far", "Come closer to ${bot.str("name")}", mapOf("distanceMeters" to distance, "radiusMeters" to s.giftRadiusMeters))
        }
        val code = bot.need("code")
        a.gifts[code]?.let { last ->
            if (giftReadyAt(last, gift).isAfter(s.now())) {
                throw ApiError(429, "cooldown", "${bot.str("name")} already gave you a gift", mapOf("cooldownHours" to cooldown, "day" to day))
            }
        }
        val pointId = gift.need("pointId")
        val point = s.point(pointId) ?: throw ApiError(404, "not_found", "The gift is gone")
        a.gifts[code] = s.now()
        val collected = pointId !in a.finds
        if (collected) s.collect(a, pointId, "gift", s.now())
        return ok(
            obj(
                "collected" to collected,
                "kind" to (point.str("kind") ?: "collectible"),
                "point" to point,
                "bot" to obj("code" to code, "name" to bot.str("name"), "icon" to bot.str("icon")),
                "cooldownHours" to cooldown,
                "day" to day,
            ),
        )
    }

    private fun texts(c: Call): Reply {
        val languages = s.texts["languages"].jsonObj()
        val lang = c.query["lang"]?.takeIf { it in languages } ?: s.texts.str("defaultLang") ?: "pl"
        val map = languages[lang].jsonObj().mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
            .filterValues { it.isNotBlank() }
        val version = s.texts.str("version") ?: "0"
        val etag = "\"texts-$lang-$version-${map.size}\""
        if (c.ifNoneMatch?.split(',')?.any { it.trim() == etag } == true) {
            return Reply(304, null, headers = mapOf("ETag" to etag))
        }
        return ok(obj("lang" to lang, "version" to version, "count" to map.size, "texts" to map), headers = mapOf("ETag" to etag))
    }

    private fun latestRelease(): Reply {
        val r = s.release
        return ok(
            obj(
                "versionName" to r.need("versionName"),
                "versionCode" to r.int("versionCode"),
                "apkUrl" to server.apiRoot + "updates/" + r.need("fileName"),
                "sizeBytes" to s.releaseBytes.size,
                "sha256" to sha256(s.releaseBytes),
            ),
        )
    }

    private fun releaseFile(c: Call): Reply {
        if (c.param("file") != s.release.str("fileName")) throw ApiError(404, "not_found", "No such file")
        return Reply(200, s.releaseBytes, "application/vnd.android.package-archive")
    }

    // --- progress

    private fun occurredAt(c: Call): Instant {
        val now = s.now()
        return c.body.str("occurredAt")?.let { runCatching { Instant.parse(it) }.getOrNull() }?.takeIf { !it.isAfter(now) } ?: now
    }

    /** Answers a replayed client event (same eventId) with the reply it got the first time. */
    private fun replay(c: Call, block: () -> JsonElement): Reply {
        val eventId = c.body.str("eventId")?.takeIf { it.isNotBlank() } ?: return ok(block())
        c.user.replies[eventId]?.let { return ok(it) }
        return ok(block().also { c.user.replies[eventId] = it })
    }

    private fun history(c: Call): Reply {
        val limit = (c.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        return ok(obj("history" to c.user.history.asReversed().take(limit)))
    }

    private fun startRun(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val route = publishedRoute(c.body.need("routeId"))
        c.body.needDouble("lat")
        c.body.needDouble("lng")
        return replay(c) {
            val routeId = route.need("id")
            val at = occurredAt(c)
            a.runs.firstOrNull { it.status == "active" && it.routeId == routeId }?.let { return@replay obj("run" to s.runJson(it)) }
            a.runs.filter { it.status == "active" }.forEach { endRun(a, it, "abandoned", at) }
            val firstToday = a.runs.none { s.dayOf(it.startedAt) == s.dayOf(at) }
            val run = Run(s.newId("run"), routeId, route.str("name").orEmpty(), s.routeStops(route).size, at)
            a.runs += run
            s.addHistory(a, "run_started", at, routeId = routeId)
            s.award(a, "run_started", "run", run.id, at)
            if (firstToday) s.award(a, "first_run_of_day", "run", run.id, at)
            obj("run" to s.runJson(run))
        }
    }

    private fun endRun(a: Account, run: Run, status: String, at: Instant) {
        run.status = status
        run.completedAt = at
        run.lastActiveAt = at
        s.addHistory(a, "run_$status", at, routeId = run.routeId)
        if (status == "completed") s.award(a, "run_completed", "run", run.id, at)
    }

    private fun ownRun(c: Call): Run =
        c.user.runs.firstOrNull { it.id == c.param("id") } ?: throw ApiError(404, "not_found", "No such run")

    private fun completeStop(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val run = ownRun(c)
        return replay(c) {
            if (run.status != "active") throw ApiError(409, "conflict", "The run is ${run.status}")
            val stops = s.routeStops(s.route(run.routeId) ?: throw ApiError(404, "not_found", "The route is gone"))
            val index = stops.indexOfFirst { it.int("position") == run.currentStopPosition }
            if (index < 0) throw ApiError(409, "conflict", "No stop at position ${run.currentStopPosition}")
            val stop = stops[index]
            val point = stop["point"].jsonObj()
            val method = c.body.str("method") ?: "gps"
            checkUnlock(point, method, c.body.dbl("lat"), c.body.dbl("lng"), c.body.str("puzzleAnswer"))
            val at = occurredAt(c)
            val pointId = point.need("id")
            run.completedStops += obj(
                "routeStopId" to (stop.str("id") ?: pointId),
                "pointId" to pointId,
                "position" to run.currentStopPosition,
                "method" to method,
                "completedAt" to at.toString(),
            )
            if (index > 0) {
                val prev = stops[index - 1]["point"].jsonObj()
                run.distanceCreditedMeters += distanceMeters(prev.dbl("lat")!! to prev.dbl("lng")!!, point.dbl("lat")!! to point.dbl("lng")!!)
            }
            run.lastActiveAt = at
            val position = run.currentStopPosition
            s.addHistory(a, "stop_completed", at, routeId = run.routeId, pointId = pointId, payload = obj("position" to position, "method" to method))
            s.award(a, "stop_completed", "run", run.id, at)
            val next = stops.getOrNull(index + 1)
            if (next == null) endRun(a, run, "completed", at) else run.currentStopPosition = next.int("position") ?: (position + 1)
            obj("run" to s.runJson(run), "completedPosition" to position, "routeFinished" to (next == null))
        }
    }

    private fun completeRun(c: Call): Reply {
        val run = ownRun(c)
        return replay(c) {
            when {
                run.status == "completed" -> {}
                run.status != "active" -> throw ApiError(409, "conflict", "The run is ${run.status}")
                run.completedStops.size < run.stopCount -> throw ApiError(409, "conflict", "${run.stopCount - run.completedStops.size} stops are left")
                else -> endRun(c.user, run, "completed", occurredAt(c))
            }
            obj("run" to s.runJson(run))
        }
    }

    private fun abandonRun(c: Call): Reply {
        val run = ownRun(c)
        return replay(c) {
            if (run.status == "active") endRun(c.user, run, "abandoned", occurredAt(c))
            obj("run" to s.runJson(run))
        }
    }

    /** The point's unlock rules, as the app reads them from its payload. */
    private fun checkUnlock(point: JsonObject, method: String, lat: Double?, lng: Double?, answer: String?) {
        val payload = point["payload"].jsonObj()
        val unlock = payload["unlock"].jsonObj()
        val methods = unlock["methods"].jsonArr().mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
            .ifEmpty { listOf("gps") }
        val radius = unlock.dbl("radiusMeters")?.takeIf { it > 0 } ?: 45.0
        val hash = (unlock["puzzle"] ?: payload["puzzle"]).jsonObj().str("answerHash")
        if (method == "puzzle") {
            val normalized = answer?.trim()?.lowercase()?.replace(Regex("\\s+"), " ")
            if (hash != null && (normalized.isNullOrEmpty() || !sha256(normalized.toByteArray()).equals(hash.trim(), ignoreCase = true))) {
                throw ApiError(400, "puzzle_wrong", "That is not the answer")
            }
            return
        }
        if (hash != null || "puzzle" in methods && "gps" !in methods) throw ApiError(400, "puzzle_required", "Answer the puzzle to unlock this place")
        val allowed = method in methods || method == "ar" && (point.str("type") == "ar" || "ar" in payload)
        if (!allowed) throw ApiError(400, "validation_error", "This place can't be unlocked by $method")
        if (lat == null || lng == null) throw ApiError(400, "validation_error", "lat and lng are required")
        val distance = distanceMeters(lat to lng, point.dbl("lat")!! to point.dbl("lng")!!)
        if (distance > radius) {
            throw ApiError(400, "too_far", "You are ${distance.toInt()} m away", mapOf("distanceMeters" to distance.toInt(), "radiusMeters" to radius.toInt()))
        }
    }

    private fun collectFind(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val pointId = c.param("pointId")
        val point = s.point(pointId)?.takeIf { it.bool("isPublished") == true && it.str("kind") == "collectible" }
            ?: throw ApiError(404, "not_found", "No find $pointId")
        return replay(c) {
            if (pointId in a.finds) throw ApiError(409, "already_collected", "You already have this find")
            val method = c.body.str("method") ?: "gps"
            checkUnlock(point, method, c.body.dbl("lat"), c.body.dbl("lng"), c.body.str("puzzleAnswer"))
            s.collect(a, pointId, method, occurredAt(c))
            obj("collected" to true, "pointId" to pointId)
        }
    }

    private fun activitySync(c: Call): Reply {
        val a = c.user
        val known = a.history.mapNotNull { it.str("id") }.toMutableSet()
        var accepted = 0
        c.body["events"].jsonArr().map { it.jsonObj() }.forEach { e ->
            val id = e.need("id")
            if (!known.add(id)) return@forEach
            val at = e.str("occurredAt")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: s.now()
            s.addHistory(a, e.need("type"), at, e.str("routeId"), e.str("pointId"), e["payload"], id)
            accepted++
        }
        return ok(obj("acceptedEvents" to accepted, "stats" to s.statsJson(a)))
    }

    private fun approach(c: Call): Reply {
        val coords = c.body["coordinates"].jsonArr().map { p ->
            val pair = p.jsonArr()
            if (pair.size < 2) throw ApiError(400, "validation_error", "Each coordinate is [lng, lat]")
            pair[1].toString().toDouble() to pair[0].toString().toDouble()
        }
        if (coords.size < 2) throw ApiError(400, "validation_error", "At least two coordinates are needed")
        val meters = pathMeters(coords)
        return ok(obj("geometry" to lineString(coords), "distanceMeters" to meters, "durationSeconds" to meters / GameState.WALK_MPS))
    }

    private fun presence(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val lat = c.body.needDouble("lat")
        val lng = c.body.needDouble("lng")
        val now = s.now()
        a.presence = Presence(lat, lng, c.body.dbl("heading"), now)
        val users = if (!a.sharePosition) emptyList() else s.accounts.values.mapNotNull { other ->
            val p = other.presence ?: return@mapNotNull null
            val age = Duration.between(p.at, now).seconds
            val distance = distanceMeters(lat to lng, p.lat to p.lng)
            if (other === a || !other.sharePosition || age > s.presenceTtlSeconds || distance > s.presenceRadiusMeters) return@mapNotNull null
            distance to obj(
                "tag" to other.tag,
                "displayName" to other.displayName,
                "avatarId" to other.avatarId,
                "appearance" to other.appearance,
                "lat" to p.lat,
                "lng" to p.lng,
                "heading" to p.heading,
                "distanceMeters" to distance.toInt(),
                "ageSeconds" to age.toInt(),
            )
        }.sortedBy { it.first }.map { it.second }
        return ok(obj("sharePosition" to a.sharePosition, "radiusMeters" to s.presenceRadiusMeters, "ttlSeconds" to s.presenceTtlSeconds, "users" to users))
    }

    private fun crashReport(c: Call): Reply {
        c.body.need("stack")
        val id = s.newId("crash")
        s.crashReports += JsonObject(c.body + obj("id" to id, "userId" to c.user.id, "receivedAt" to s.now().toString()))
        return ok(obj("id" to id))
    }

    private fun integrityReport(c: Call): Reply {
        val a = c.user
        val reason = c.body.need("reason")
        val severity = c.body.need("severity")
        if (severity != "warn" && severity != "block") throw ApiError(400, "validation_error", "severity is warn or block")
        c.body.need("clientSessionId")
        val i = a.integrity
        val now = s.now()
        i.reports += JsonObject(c.body + obj("receivedAt" to now.toString()))
        if (severity != "block" || i.banned) return ok(s.integrityJson(a))
        val last = i.lastBlock[reason]
        if (last != null && Duration.between(last, now).seconds < 60) return ok(s.integrityJson(a, deduped = true))
        i.lastBlock[reason] = now
        i.strikes++
        when (i.strikes) {
            1 -> i.lockedUntil = now.plus(Duration.ofMinutes(5))
            2 -> i.lockedUntil = now.plus(Duration.ofMinutes(10))
            else -> {
                i.banned = true
                i.lockedUntil = null
            }
        }
        return ok(s.integrityJson(a))
    }

    // --- walked distance

    private fun distanceReport(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val session = c.body.need("clientSessionId")
        val meters = c.body.int("meters") ?: throw ApiError(400, "validation_error", "meters is required")
        val mode = c.body.need("mode")
        val today = s.today()
        val day = c.body.str("day")?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today
        val reason = when {
            session in a.distanceReports -> "duplicate"
            mode !in MODES || meters !in 1..MAX_REPORT_METERS -> "implausible"
            day.isAfter(today) || day.isBefore(today.minusDays(7)) -> "implausible"
            (a.walked[day]?.values?.sum() ?: 0) + meters > MAX_DAY_METERS -> "implausible"
            else -> null
        }
        if (reason == null) {
            a.distanceReports += session
            val modes = a.walked.getOrPut(day) { mutableMapOf() }
            modes[mode] = (modes[mode] ?: 0) + meters
        }
        return ok(
            obj(
                "ok" to true,
                "day" to day.toString(),
                "metersToday" to (a.walked[today]?.values?.sum() ?: 0),
                "metersTotal" to s.walkedTotal(a),
                "accepted" to (reason == null),
                "reason" to reason,
            ),
        )
    }

    private fun distanceSummary(c: Call): Reply {
        val a = c.user
        val days = (c.query["days"]?.toIntOrNull() ?: 30).coerceIn(1, 90)
        val today = s.today()
        fun sumSince(from: LocalDate) = a.walked.filterKeys { !it.isBefore(from) && !it.isAfter(today) }.values.sumOf { it.values.sum() }
        val list = a.walked.filterKeys { !it.isBefore(today.minusDays(days - 1L)) }.map { (day, m) ->
            obj("day" to day.toString(), "meters" to m.values.sum(), "foot" to (m["foot"] ?: 0), "bike" to (m["bike"] ?: 0))
        }.reversed()
        return ok(
            obj(
                "todayMeters" to sumSince(today),
                "weekMeters" to sumSince(today.minusDays(6)),
                "totalMeters" to s.walkedTotal(a),
                "days" to list,
            ),
        )
    }

    // --- coop

    private fun lobby(c: Call): Lobby {
        val code = c.param("code").uppercase().filter { it.isLetterOrDigit() }
        if (code.length != 6 || code.any { it !in CODE_ALPHABET }) throw ApiError(400, "bad_code", "A lobby code is six characters")
        val lobby = s.lobbies[code] ?: throw ApiError(404, "lobby_not_found", "No lobby $code")
        if (lobby.status == "open" && !s.now().isBefore(lobby.expiresAt)) throw ApiError(410, "lobby_expired", "The lobby expired")
        lobby.members[c.user.id]?.lastSeenAt = s.now()
        return lobby
    }

    private fun myLobby(a: Account): Lobby? = s.lobbies.values.lastOrNull {
        a.id in it.members && it.status != "closed" && (it.status == "started" || s.now().isBefore(it.expiresAt))
    }

    private fun lobbyJson(l: Lobby, viewer: Account): JsonObject {
        val visible = l.status == "started" && viewer.id in l.members
        return obj(
            "code" to l.code,
            "status" to l.status,
            "routeId" to l.routeId,
            "routeName" to l.routeName,
            "hostUserId" to l.hostUserId,
            "maxMembers" to l.maxMembers,
            "memberCount" to l.members.size,
            "createdAt" to l.createdAt.toString(),
            "expiresAt" to l.expiresAt.toString(),
            "startedAt" to l.startedAt?.toString(),
            "isHost" to (l.hostUserId == viewer.id),
            "isMember" to (viewer.id in l.members),
            "positionsVisible" to visible,
            "members" to l.members.mapNotNull { (id, m) ->
                val u = s.accounts[id] ?: return@mapNotNull null
                obj(
                    "userId" to id,
                    "role" to if (id == l.hostUserId) "host" else "guest",
                    "nickname" to u.displayName,
                    "displayName" to u.displayName,
                    "tag" to u.tag,
                    "handle" to u.handle,
                    "isHost" to (id == l.hostUserId),
                    "avatarId" to u.avatarId,
                    "appearance" to u.appearance,
                    "joinedAt" to m.joinedAt.toString(),
                    "lastSeenAt" to m.lastSeenAt.toString(),
                    "lat" to m.lat?.takeIf { visible },
                    "lng" to m.lng?.takeIf { visible },
                    "heading" to m.heading?.takeIf { visible },
                    "updatedAt" to m.updatedAt?.takeIf { visible }?.toString(),
                )
            },
        )
    }

    private fun leave(a: Account, l: Lobby) {
        l.members.remove(a.id)
        if (l.hostUserId == a.id || l.members.isEmpty()) l.status = "closed"
    }

    private fun createLobby(c: Call): Reply {
        val a = c.user
        val route = c.body.str("routeId")?.let { id ->
            s.route(id)?.takeIf { it.bool("isPublished") == true } ?: throw ApiError(404, "route_not_found", "No route $id")
        }
        val max = (c.body.int("maxMembers") ?: 8).coerceIn(2, 8)
        val code = (1..50).map { s.randomString(6, CODE_ALPHABET) }.firstOrNull { it !in s.lobbies }
            ?: throw ApiError(503, "code_exhausted", "No free lobby code, try again")
        s.lobbies.values.filter { a.id in it.members && it.status != "closed" }.forEach { leave(a, it) }
        val now = s.now()
        val lobby = Lobby(code, route?.str("id"), route?.str("name"), a.id, max, now, now.plus(Duration.ofMinutes(s.lobbyTtlMinutes.toLong())))
        lobby.members[a.id] = Member(now)
        s.lobbies[code] = lobby
        return ok(obj("lobby" to lobbyJson(lobby, a)))
    }

    private fun joinLobby(c: Call): Reply {
        val a = c.user
        val l = lobby(c)
        if (a.id in l.members) return ok(obj("lobby" to lobbyJson(l, a), "joined" to false, "alreadyMember" to true))
        when {
            l.status == "closed" -> throw ApiError(409, "lobby_closed", "The lobby is closed")
            l.status == "started" -> throw ApiError(409, "lobby_already_started", "The group already set off")
            l.members.size >= l.maxMembers -> throw ApiError(409, "lobby_full", "The lobby is full")
        }
        s.lobbies.values.filter { a.id in it.members && it.status != "closed" }.forEach { leave(a, it) }
        l.members[a.id] = Member(s.now())
        return ok(obj("lobby" to lobbyJson(l, a), "joined" to true))
    }

    private fun leaveLobby(c: Call): Reply {
        val a = c.user
        val l = lobby(c)
        if (a.id !in l.members) return ok(obj("lobby" to lobbyJson(l, a), "notAMember" to true))
        leave(a, l)
        return ok(obj("lobby" to lobbyJson(l, a), "left" to true))
    }

    private fun lobbyPosition(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val l = lobby(c)
        val m = l.members[a.id] ?: throw ApiError(403, "not_a_member", "You are not in this lobby")
        if (l.status == "closed") throw ApiError(409, "lobby_closed", "The lobby is closed")
        m.lat = c.body.needDouble("lat")
        m.lng = c.body.needDouble("lng")
        m.heading = c.body.dbl("heading")
        m.updatedAt = s.now()
        m.lastSeenAt = s.now()
        return ok(obj("ok" to true))
    }

    private fun startLobby(c: Call): Reply {
        val a = c.user
        val l = lobby(c)
        when {
            a.id !in l.members -> throw ApiError(403, "not_a_member", "You are not in this lobby")
            l.hostUserId != a.id -> throw ApiError(403, "not_host", "Only the host can start")
            l.status == "closed" -> throw ApiError(409, "lobby_closed", "The lobby is closed")
            l.status == "started" -> throw ApiError(409, "lobby_already_started", "The group already set off")
            l.members.size < 2 -> throw ApiError(409, "not_enough_members", "Wait for someone to join")
        }
        l.status = "started"
        l.startedAt = s.now()
        return ok(obj("lobby" to lobbyJson(l, a)))
    }

    // --- rewards

    private fun unavailableReason(a: Account, item: JsonObject): String? {
        val event = item.str("requiresEvent")
        val ref = item.str("requiresRefId")
        return when {
            item.bool("active") == false -> "item_inactive"
            item.bool("sponsorActive") == false -> "sponsor_inactive"
            event != null && a.ledger.none { it.str("event") == event } -> "requires_event"
            ref != null && a.ledger.none { it.str("refId") == ref && (event == null || it.str("event") == event) } -> "requires_ref_id"
            else -> null
        }
    }

    private fun catalogItem(a: Account, item: JsonObject): JsonObject {
        val reason = unavailableReason(a, item)
        val balance = s.balanceJson(a).int("tokensBalance") ?: 0
        return JsonObject(
            item + obj(
                "owned" to a.redemptions.any { it.str("catalogId") == item.str("id") },
                "affordable" to (balance >= (item.int("costTokens") ?: 0)),
                "available" to (reason == null),
                "unavailableReason" to reason,
            ),
        )
    }

    private fun wallet(c: Call): Reply {
        val a = c.user
        val limit = (c.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        return ok(obj("balance" to s.balanceJson(a), "ledger" to a.ledger.asReversed().take(limit), "redemptions" to a.redemptions.asReversed()))
    }

    /** Redeem failures carry their reason as the error code only, which the app maps to its own text. */
    private fun redeem(c: Call): Reply {
        val a = c.user
        s.requirePlayable(a)
        val id = c.body.str("catalogId")?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "catalog_id_required", null)
        val item = s.catalog.firstOrNull { it.str("id") == id } ?: throw ApiError(404, "not_found", null)
        val cost = item.int("costTokens") ?: 0
        val repeatable = item.bool("repeatable") == true
        if (!repeatable && a.redemptions.any { it.str("catalogId") == id }) throw ApiError(409, "already_owned", null)
        unavailableReason(a, item)?.let { throw ApiError(409, it, null) }
        if ((s.balanceJson(a).int("tokensBalance") ?: 0) < cost) throw ApiError(409, "insufficient_tokens", null)
        val redemption = obj(
            "id" to s.newId("rd"),
            "catalogId" to id,
            "item" to item.str("item"),
            "name" to item.str("name"),
            "kind" to (item.str("kind") ?: "cosmetic"),
            "costTokens" to cost,
            "code" to if (item.str("kind") == "discount") "VX-" + s.randomString(6, CODE_ALPHABET) else null,
            "status" to "issued",
            "oneTime" to !repeatable,
            "createdAt" to s.now().toString(),
        )
        a.redemptions += redemption
        return ok(obj("redemption" to redemption, "balance" to s.balanceJson(a)))
    }

    private companion object {
        const val LOWER = "abcdefghijklmnopqrstuvwxyz0123456789"
        /** Lobby codes and generated tags: no I, O, 0 or 1. */
        const val CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val MIN_PASSWORD = 8
        const val MAX_REPORT_METERS = 5_000
        const val MAX_DAY_METERS = 150_000
        val MODES = setOf("foot", "bike", "scooter")
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val TAG = Regex("^[A-Z0-9]{3,5}$")
    }
}
