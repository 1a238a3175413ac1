/*
 * Stand-in for the game's server (see GameServer.kt): its in-memory state. The seed gives the
 * city's content (points, routes, bots, badges, pack, texts, release, rewards catalog, accounts);
 * everything the app posts is kept here for as long as the server runs.
 */
package app.valrodex.stub.server

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class Account(val id: String, var email: String, var password: String?, var role: String, val createdAt: Instant) {
    var displayName = ""
    var tag = ""
    var gender = "Other"
    var avatarId = "humanoid_v1"
    var appearance: JsonObject = JsonObject(emptyMap())
    var sharePosition = false
    var profileUpdatedAt: Instant? = null
    var oauthIdentity: String? = null

    val runs = mutableListOf<Run>()
    /** Collected find point id → when. */
    val finds = linkedMapOf<String, Instant>()
    /** Newest last; HistoryEventDto-shaped objects. */
    val history = mutableListOf<JsonObject>()
    var presence: Presence? = null
    /** TokenLedgerDto-shaped rows, newest last. */
    val ledger = mutableListOf<JsonObject>()
    /** RewardRedemptionDto-shaped rows, newest last. */
    val redemptions = mutableListOf<JsonObject>()
    val integrity = Integrity()
    /** Walked distance: day → meters per mode. */
    val walked = sortedMapOf<LocalDate, MutableMap<String, Int>>()
    val distanceReports = mutableSetOf<String>()
    /** Replies already given per client event id, so replayed offline actions are answered alike. */
    val replies = mutableMapOf<String, JsonElement>()
    val badgesEarned = mutableMapOf<String, Instant>()
    /** Bot code → last gift. */
    val gifts = mutableMapOf<String, Instant>()

    val isGuest: Boolean get() = role == "guest"
    val handle: String get() = if (tag.isNotBlank()) "$displayName#$tag" else displayName
}

class Run(val id: String, val routeId: String, val routeName: String, val stopCount: Int, val startedAt: Instant) {
    var status = "active"
    var completedAt: Instant? = null
    var lastActiveAt: Instant = startedAt
    var currentStopPosition = 1
    var distanceCreditedMeters = 0.0
    /** StopCompletionDto-shaped rows. */
    val completedStops = mutableListOf<JsonObject>()
}

class Presence(val lat: Double, val lng: Double, val heading: Double?, val at: Instant)

class Integrity {
    var strikes = 0
    var lockedUntil: Instant? = null
    var banned = false
    val lastBlock = mutableMapOf<String, Instant>()
    val reports = mutableListOf<JsonObject>()
}

class Lobby(
    val code: String,
    val routeId: String?,
    val routeName: String?,
    val hostUserId: String,
    val maxMembers: Int,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    var status = "open"
    var startedAt: Instant? = null
    val members = linkedMapOf<String, Member>()
}

class Member(val joinedAt: Instant) {
    var lastSeenAt: Instant = joinedAt
    var lat: Double? = null
    var lng: Double? = null
    var heading: Double? = null
    var updatedAt: Instant? = null
}

class GameState(val seed: JsonObject) {
    private val random = SecureRandom()
    private val settings = seed["settings"].jsonObj()

    var accessTokenTtlSeconds: Long = settings.int("accessTokenTtlSeconds")?.toLong() ?: 900L
    val presenceRadiusMeters = settings.int("presenceRadiusMeters") ?: 3000
    val presenceTtlSeconds = settings.int("presenceTtlSeconds") ?: 300
    val lobbyTtlMinutes = settings.int("lobbyTtlMinutes") ?: 120
    val giftRadiusMeters = settings.int("giftRadiusMeters") ?: 50

    val city: JsonObject = seed["city"].jsonObj()
    val cityId: String = city.str("id") ?: "warsaw"
    val zone: ZoneId = ZoneId.of(city.str("timeZone") ?: "UTC")

    /** Points as PointDto objects, by id, in seed order. */
    val points: Map<String, JsonObject> = seed["points"].jsonArr().map { it.jsonObj() }
        .associateBy { it.str("id")!! }
    val routes: List<JsonObject> = seed["routes"].jsonArr().map { it.jsonObj() }
    val bots: List<JsonObject> = seed["bots"].jsonArr().map { it.jsonObj() }
    val badges: List<JsonObject> = seed["badges"].jsonArr().map { it.jsonObj() }
    val pack: JsonObject = seed["pack"].jsonObj()
    val texts: JsonObject = seed["texts"].jsonObj()
    val release: JsonObject = seed["release"].jsonObj()
    val oauthProviders: List<JsonObject> = seed["oauthProviders"].jsonArr().map { it.jsonObj() }
    val tokenRules: JsonObject = seed["rewards"].jsonObj()["tokens"].jsonObj()
    val catalog: List<JsonObject> = seed["rewards"].jsonObj()["catalog"].jsonArr().map { it.jsonObj() }

    val accounts = linkedMapOf<String, Account>()
    /** Access token → (user id, expiry). */
    val accessTokens = mutableMapOf<String, Pair<String, Instant>>()
    /** Refresh token → user id. */
    val refreshTokens = mutableMapOf<String, String>()
    /** OAuth ticket → (identity, expiry); each is accepted once. */
    val oauthTickets = mutableMapOf<String, Pair<String, Instant>>()
    val lobbies = linkedMapOf<String, Lobby>()
    val crashReports = mutableListOf<JsonObject>()

    init {
        seed["accounts"].jsonArr().map { it.jsonObj() }.forEach { a ->
            newAccount(a.need("email"), a.str("password"), a.str("role") ?: "user").apply {
                displayName = a.str("displayName").orEmpty()
                tag = a.str("tag").orEmpty()
            }
        }
    }

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    fun today(): LocalDate = LocalDate.ofInstant(now(), zone)

    fun dayOf(at: Instant): LocalDate = LocalDate.ofInstant(at, zone)

    fun newId(prefix: String): String = prefix + "-" + randomString(12, "abcdefghijklmnopqrstuvwxyz0123456789")

    fun randomString(length: Int, alphabet: String): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun newAccount(email: String, password: String?, role: String): Account =
        Account(newId("u"), email, password, role, now()).also { accounts[it.id] = it }

    fun accountByEmail(email: String): Account? = accounts.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    // --- tokens

    /** Issues a new token pair: SessionResponse fields. */
    fun session(account: Account): JsonObject {
        val access = "at-" + randomString(32, TOKEN_ALPHABET)
        val refresh = "rt-" + randomString(40, TOKEN_ALPHABET)
        accessTokens[access] = account.id to now().plusSeconds(accessTokenTtlSeconds)
        refreshTokens[refresh] = account.id
        return obj(
            "user" to userJson(account),
            "accessToken" to access,
            "refreshToken" to refresh,
            "expiresIn" to accessTokenTtlSeconds,
        )
    }

    fun revokeTokens(account: Account) {
        accessTokens.values.removeAll { it.first == account.id }
        refreshTokens.values.removeAll { it == account.id }
    }

    fun accountForAccessToken(token: String?): Account {
        if (token.isNullOrBlank()) throw ApiError(401, "unauthorized", "Missing access token")
        val (userId, expires) = accessTokens[token] ?: throw ApiError(401, "unauthorized", "Invalid access token")
        if (!now().isBefore(expires)) throw ApiError(401, "unauthorized", "Access token expired")
        return accounts[userId] ?: throw ApiError(401, "unauthorized", "Account no longer exists")
    }

    fun expireAccessTokens() {
        val past = now().minusSeconds(1)
        accessTokens.replaceAll { _, v -> v.first to past }
    }

    fun deleteAccount(account: Account) {
        revokeTokens(account)
        accounts.remove(account.id)
        lobbies.values.forEach { it.members.remove(account.id) }
    }

    fun userJson(a: Account): JsonObject =
        obj("id" to a.id, "email" to a.email, "role" to a.role, "createdAt" to a.createdAt.toString())

    fun profileJson(a: Account): JsonObject = obj(
        "userId" to a.id,
        "displayName" to a.displayName,
        "tag" to a.tag,
        "handle" to a.handle,
        "gender" to a.gender,
        "avatarId" to a.avatarId,
        "appearance" to a.appearance,
        "sharePosition" to a.sharePosition,
        "updatedAt" to a.profileUpdatedAt?.toString(),
    )

    // --- content

    fun point(id: String): JsonObject? = points[id]

    /** RouteDto with its stops' points filled in and the derived fields computed from them. */
    fun routeJson(route: JsonObject): JsonObject {
        val stops = route["stops"].jsonArr().map { it.jsonObj() }.sortedBy { it.int("position") ?: 0 }
        val stopPoints = stops.map { point(it.need("pointId")) ?: error("unknown point ${it.str("pointId")}") }
        val coords = stopPoints.map { it.dbl("lat")!! to it.dbl("lng")!! }
        val meters = pathMeters(coords)
        val seconds = meters / WALK_MPS
        return JsonObject(
            route.filterKeys { it != "stops" } + obj(
                "city" to (route.str("city") ?: cityId),
                "routingProfile" to (route.str("routingProfile") ?: "foot"),
                "estimatedMinutes" to (route.int("estimatedMinutes") ?: Math.ceil(seconds / 60).toInt()),
                "path" to lineString(coords),
                "distanceMeters" to meters,
                "durationSeconds" to seconds,
                "stopCount" to stops.size,
                "startLat" to coords.firstOrNull()?.first,
                "startLng" to coords.firstOrNull()?.second,
                "stops" to stops.mapIndexed { i, s ->
                    obj("id" to s.str("id"), "position" to (s.int("position") ?: (i + 1)), "notes" to s.str("notes"), "point" to stopPoints[i])
                },
            ),
        )
    }

    fun route(id: String): JsonObject? = routes.firstOrNull { it.str("id") == id }

    fun routeStops(route: JsonObject): List<JsonObject> = routeJson(route)["stops"].jsonArr().map { it.jsonObj() }

    /** The pack's files, built from the published content: path → bytes. */
    val packFiles: Map<String, ByteArray> by lazy {
        val generatedAt = pack.str("createdAt") ?: now().toString()
        val city = pack.str("city") ?: cityId
        mapOf(
            "points.json" to obj(
                "city" to city,
                "generatedAt" to generatedAt,
                "points" to points.values.filter { it.bool("isPublished") == true && (it.str("city") ?: cityId) == city },
            ).toString().toByteArray(),
            "routes.json" to obj(
                "city" to city,
                "generatedAt" to generatedAt,
                "routes" to routes.filter { it.bool("isPublished") == true && (it.str("city") ?: cityId) == city }.map(::routeJson),
            ).toString().toByteArray(),
        )
    }

    /** ContentPackDto, file urls under [apiRoot]. */
    fun packJson(apiRoot: String): JsonObject {
        val id = pack.need("id")
        val files = packFiles.map { (path, bytes) ->
            obj("path" to path, "url" to "${apiRoot}packs/$id/files/$path", "sha256" to sha256(bytes), "byteSize" to bytes.size, "kind" to "json")
        }
        return JsonObject(
            pack + obj(
                "city" to (pack.str("city") ?: cityId),
                "isPublished" to true,
                "files" to files,
                "byteSize" to packFiles.values.sumOf { it.size },
                "manifestSha256" to sha256(json(files).toString().toByteArray()),
                "updatedAt" to (pack.str("updatedAt") ?: pack.str("createdAt")),
            ),
        )
    }

    /** The release's APK bytes (a stand-in file: the app only downloads it and hands it on). */
    val releaseBytes: ByteArray by lazy { release.str("content").orEmpty().toByteArray() }

    // --- bots: each walks its seed path as a loop at speedMps, its place computed from the clock

    fun botPath(bot: JsonObject): List<Pair<Double, Double>> =
        bot["path"].jsonArr().map { p -> p.jsonArr().let { it[0].toString().toDouble() to it[1].toString().toDouble() } }

    private fun botLoop(bot: JsonObject): List<Pair<Double, Double>> = botPath(bot).let { it + it.first() }

    fun botRouteMeters(bot: JsonObject): Double = pathMeters(botLoop(bot))

    fun botRouteVersion(bot: JsonObject): String = sha256(bot["path"].toString().toByteArray()).take(12)

    /** (lat, lng, bearing, offsetMeters) of [bot] now. */
    fun botPlace(bot: JsonObject): List<Double> {
        val loop = botLoop(bot)
        val total = pathMeters(loop)
        val speed = bot.dbl("speedMps") ?: 1.4
        val offset = if (total > 0 && bot.bool("active") != false) (now().toEpochMilli() / 1000.0 * speed) % total else 0.0
        var left = offset
        for (i in 0 until loop.size - 1) {
            val leg = distanceMeters(loop[i], loop[i + 1])
            if (left <= leg || i == loop.size - 2) {
                val f = if (leg > 0) (left / leg).coerceIn(0.0, 1.0) else 0.0
                val lat = loop[i].first + (loop[i + 1].first - loop[i].first) * f
                val lng = loop[i].second + (loop[i + 1].second - loop[i].second) * f
                return listOf(lat, lng, bearing(loop[i], loop[i + 1]), offset)
            }
            left -= leg
        }
        return listOf(loop[0].first, loop[0].second, 0.0, 0.0)
    }

    // --- progress

    fun runJson(run: Run): JsonObject = obj(
        "id" to run.id,
        "routeId" to run.routeId,
        "status" to run.status,
        "startedAt" to run.startedAt.toString(),
        "completedAt" to run.completedAt?.toString(),
        "lastActiveAt" to run.lastActiveAt.toString(),
        "currentStopPosition" to run.currentStopPosition,
        "distanceCreditedMeters" to run.distanceCreditedMeters,
        "routeName" to run.routeName,
        "stopCount" to run.stopCount,
        "completedStops" to run.completedStops,
    )

    fun walkedTotal(a: Account): Int = a.walked.values.sumOf { it.values.sum() }

    /** UserStatsDto: run credits plus walked distance; finds; completed routes; the active run. */
    fun statsJson(a: Account): JsonObject = obj(
        "totalDistanceMeters" to a.runs.sumOf { it.distanceCreditedMeters } + walkedTotal(a),
        "routesCompleted" to a.runs.count { it.status == "completed" },
        "findsCollected" to a.finds.size,
        "collectedFindIds" to a.finds.keys.toList(),
        "activeRun" to a.runs.lastOrNull { it.status == "active" }?.let(::runJson),
    )

    /** Adds a HistoryEventDto, naming the route and point it refers to. */
    fun addHistory(
        a: Account,
        type: String,
        at: Instant,
        routeId: String? = null,
        pointId: String? = null,
        payload: JsonElement? = null,
        id: String = newId("ev"),
    ) {
        val p = pointId?.let(::point)
        a.history += obj(
            "id" to id,
            "type" to type,
            "occurredAt" to at.toString(),
            "routeId" to routeId,
            "pointId" to pointId,
            "routeName" to routeId?.let(::route)?.str("name"),
            "pointName" to p?.str("name"),
            "pointLat" to p?.dbl("lat"),
            "pointLng" to p?.dbl("lng"),
            "pointImageUrl" to p?.str("imageUrl"),
            "payload" to payload,
        )
    }

    /** Credits the tokens the rules give for [event] (none when the rules have no such event). */
    fun award(a: Account, event: String, refType: String, refId: String, at: Instant) {
        val tokens = tokenRules.int(event) ?: return
        a.ledger += obj(
            "id" to newId("tk"),
            "event" to event,
            "tokens" to tokens,
            "refType" to refType,
            "refId" to refId,
            "note" to "",
            "createdAt" to at.toString(),
        )
    }

    fun balanceJson(a: Account): JsonObject {
        val earned = a.ledger.sumOf { it.int("tokens") ?: 0 }
        val spent = a.redemptions.sumOf { it.int("costTokens") ?: 0 }
        return obj("tokensEarned" to earned, "tokensSpent" to spent, "tokensBalance" to earned - spent)
    }

    fun collect(a: Account, pointId: String, method: String, at: Instant) {
        a.finds[pointId] = at
        addHistory(a, "find_collected", at, pointId = pointId, payload = obj("method" to method))
        award(a, "find_collected", "point", pointId, at)
    }

    // --- badges

    fun badgesJson(a: Account): JsonObject {
        val activity = a.history.mapNotNull { it.str("occurredAt")?.let(Instant::parse) }
        val days = (activity.map(::dayOf) + a.walked.keys).toSortedSet()
        val hours = activity.map { it.atZone(zone).hour }
        var streak = 0
        var run = 0
        var previous: LocalDate? = null
        days.forEach { d ->
            run = if (previous?.plusDays(1) == d) run + 1 else 1
            streak = maxOf(streak, run)
            previous = d
        }
        val stats = statsJson(a)
        val list = badges.map { b ->
            val progress: Double = when (b.str("metric")) {
                "distance" -> stats.dbl("totalDistanceMeters") ?: 0.0
                "bestDay" -> (a.walked.values.maxOfOrNull { it.values.sum() } ?: 0).toDouble()
                "finds" -> a.finds.size.toDouble()
                "routes" -> a.runs.count { it.status == "completed" }.toDouble()
                "stops" -> a.runs.sumOf { it.completedStops.size }.toDouble()
                "days" -> days.size.toDouble()
                "streak" -> streak.toDouble()
                "night" -> if (hours.any { it >= 22 || it < 5 }) 1.0 else 0.0
                "early" -> if (hours.any { it in 5..7 }) 1.0 else 0.0
                else -> 0.0
            }
            val id = b.need("id")
            val target = b.dbl("target") ?: 1.0
            if (progress >= target) a.badgesEarned.putIfAbsent(id, now())
            obj("id" to id, "progress" to progress, "target" to target, "unit" to (b.str("unit") ?: "count"), "earnedAt" to a.badgesEarned[id]?.toString())
        }
        return obj(
            "summary" to obj("unlocked" to list.count { it.containsKey("earnedAt") }, "total" to list.size),
            "badges" to list,
        )
    }

    // --- integrity: strike 1 locks 5 min, strike 2 locks 10 min, strike 3 bans

    fun integrityJson(a: Account, deduped: Boolean = false): JsonObject {
        val i = a.integrity
        val locked = i.lockedUntil?.isAfter(now()) == true
        val level = when {
            i.banned -> "banned"
            locked && i.strikes >= 2 -> "lock10"
            locked -> "lock5"
            else -> "none"
        }
        return obj(
            "ok" to (!i.banned && !locked),
            "strikes" to i.strikes,
            "level" to level,
            "lockedUntil" to i.lockedUntil?.takeIf { locked }?.toString(),
            "banned" to i.banned,
            "deduped" to deduped,
        )
    }

    /** Refuses gameplay writes of a banned (403) or locked (423) account. */
    fun requirePlayable(a: Account) {
        val i = a.integrity
        if (i.banned) throw ApiError(403, "integrity_banned", "This account is banned for location cheating")
        val until = i.lockedUntil
        if (until != null && until.isAfter(now())) {
            throw ApiError(423, "integrity_locked", "This account is locked until $until", mapOf("lockedUntil" to until.toString()))
        }
    }

    companion object {
        private const val TOKEN_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        const val WALK_MPS = 1.3

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        fun distanceMeters(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val r = 6_371_000.0
            val dLat = Math.toRadians(b.first - a.first)
            val dLng = Math.toRadians(b.second - a.second)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * r * atan2(sqrt(h), sqrt(1 - h))
        }

        fun pathMeters(coords: List<Pair<Double, Double>>): Double =
            coords.zipWithNext().sumOf { (a, b) -> distanceMeters(a, b) }

        fun bearing(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
            val lat1 = Math.toRadians(a.first)
            val lat2 = Math.toRadians(b.first)
            val dLng = Math.toRadians(b.second - a.second)
            val y = sin(dLng) * cos(lat2)
            val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng)
            return (Math.toDegrees(atan2(y, x)) + 360) % 360
        }

        /** GeoJSON LineString of (lat, lng) pairs, written lng first. */
        fun lineString(coords: List<Pair<Double, Double>>): JsonObject =
            obj("type" to "LineString", "coordinates" to coords.map { listOf(it.second, it.first) })
    }
}
