/*
 * Stand-in for the game's server, which is not part of this project. A plain in-memory HTTP server
 * (JDK com.sun.net.httpserver) on 127.0.0.1 at a free port, seeded from stubs/server/seed.json,
 * answering every endpoint the app calls under /api/ from its state and the request. Used by the
 * tests and by the app's start; nothing here is the real backend.
 */
package app.valrodex.stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/** Seed file used when none is given; resolved from the project root (tests and the start run there). */
const val DEFAULT_SEED_PATH = "stubs/server/seed.json"

class GameServer(seed: InputStream = File(DEFAULT_SEED_PATH).inputStream()) {
    /** Everything the server keeps; tests read it for their asserts. */
    val state: GameState = seed.use { GameState(Json.parseToJsonElement(it.readBytes().decodeToString()).jsonObj()) }

    /** Lifetime of new access tokens, seconds (a server setting; seeded from `settings`). */
    var accessTokenTtlSeconds: Long
        get() = state.accessTokenTtlSeconds
        set(value) { state.accessTokenTtlSeconds = value }

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private val routes = GameApi(this).routes()

    /** `http://127.0.0.1:<port>/` once started. */
    val root: String get() = "http://127.0.0.1:${http?.address?.port ?: error("server not started")}/"

    /** The API root the app's clients use: `<root>api/`. */
    val apiRoot: String get() = root + "api/"

    fun start(): GameServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "game-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        http = server
        executor = pool
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    /** Makes every access token issued so far expired, so the next protected call gets a 401. */
    fun expireAccessTokens() = synchronized(state) { state.expireAccessTokens() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: ApiError) {
            e.reply()
        } catch (e: Exception) {
            errorReply(500, "server_error", e.toString())
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        val body = reply.body
        if (body == null || reply.status == 204 || reply.status == 304) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, body.size.toLong())
            exchange.responseBody.write(body)
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath
        val query = parseQuery(exchange.requestURI.rawQuery)
        val bodyBytes = exchange.requestBody.readBytes()
        if (!path.startsWith("/api/")) {
            return when (path.trimEnd('/')) {
                "/character" -> studioPage(query)
                else -> throw ApiError(404, "not_found", "No page at $path")
            }
        }
        val segments = path.removePrefix("/api/").split('/').filter { it.isNotEmpty() }.map(::decode)
        val candidates = routes.mapNotNull { route -> route.match(segments)?.let { route to it } }
        if (candidates.isEmpty()) throw ApiError(404, "not_found", "No endpoint at $path")
        val (route, params) = candidates.firstOrNull { it.first.method == exchange.requestMethod }
            ?: throw ApiError(405, "method_not_allowed", "${exchange.requestMethod} is not allowed at $path")
        return synchronized(state) {
            val call = Call(exchange.requestMethod, params, query, exchange.requestHeaders.getFirst("If-None-Match"), bodyBytes)
            val bearer = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
                ?.substring(7)?.trim()
            if (route.auth) call.account = state.accountForAccessToken(bearer)
            else if (route.optionalAuth) call.account = runCatching { state.accountForAccessToken(bearer) }.getOrNull()
            route.handler(call)
        }
    }

    private fun studioPage(query: Map<String, String>): Reply {
        val theme = query["theme"]?.filter { it.isLetterOrDigit() } ?: "light"
        val travel = query["travel"]?.filter { it.isLetter() }?.uppercase() ?: "FOOT"
        val html = STUDIO_HTML.replace("{{theme}}", theme).replace("{{travel}}", travel)
        return Reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }
}

/** One endpoint: method, path pattern relative to /api/ (`{name}` segments bind), auth need and handler. */
internal class Route(
    val method: String,
    pattern: String,
    val auth: Boolean,
    val optionalAuth: Boolean = false,
    val handler: (Call) -> Reply,
) {
    private val parts = pattern.split('/')

    fun match(segments: List<String>): Map<String, String>? {
        if (segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        parts.zip(segments).forEach { (p, s) ->
            if (p.startsWith("{")) params[p.trim('{', '}')] = s else if (p != s) return null
        }
        return params
    }
}

/** What a handler sees of a request. */
internal class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val ifNoneMatch: String?,
    private val bodyBytes: ByteArray,
) {
    var account: Account? = null

    val user: Account get() = account ?: throw ApiError(401, "unauthorized", "Sign in first")

    val body: JsonObject by lazy {
        val text = bodyBytes.decodeToString().trim()
        if (text.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }
            .getOrElse { throw ApiError(400, "validation_error", "Body is not a JSON object") }
    }

    fun param(name: String): String = params.getValue(name)
}

internal class Reply(
    val status: Int,
    val body: ByteArray?,
    val type: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
)

internal fun ok(json: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
    Reply(status, json.toString().toByteArray(), headers = headers)

/** An error answered as `{"error": code, "message": text}` plus [extra] fields. */
internal class ApiError(
    val status: Int,
    val code: String,
    override val message: String?,
    val extra: Map<String, Any?> = emptyMap(),
) : Exception(message) {
    fun reply(): Reply = errorReply(status, code, message, extra)
}

internal fun errorReply(status: Int, code: String, message: String?, extra: Map<String, Any?> = emptyMap()) =
    ok(obj("error" to code, "message" to message, *extra.toList().toTypedArray()), status)

private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

private fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
        val i = pair.indexOf('=')
        if (i < 0) URLDecoder.decode(pair, Charsets.UTF_8) to ""
        else URLDecoder.decode(pair.substring(0, i), Charsets.UTF_8) to URLDecoder.decode(pair.substring(i + 1), Charsets.UTF_8)
    }

// --- JSON helpers: build with obj(...)/arr(...), where nulls are left out; read with str/dbl/int/bool.

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (k, v) -> k to json(v) })

internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> JsonPrimitive(value.toString())
}

internal fun JsonElement?.jsonObj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
internal fun JsonElement?.jsonArr(): List<JsonElement> = (this as? JsonArray) ?: emptyList()
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.dbl(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

internal fun JsonObject.need(key: String): String =
    str(key)?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "validation_error", "$key is required")

internal fun JsonObject.needDouble(key: String): Double =
    dbl(key)?.takeIf { it.isFinite() } ?: throw ApiError(400, "validation_error", "$key must be a number")

/** The character studio page the app embeds: a plain form exposing `window.valrodexStudioState()`. */
private val STUDIO_HTML = """
<!doctype html>
<html data-theme="{{theme}}"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>Character studio</title>
<style>
body{font-family:sans-serif;margin:16px}
html[data-theme=dark] body,html[data-theme=dusk] body{background:#16191c;color:#eee}
label{display:block;margin:8px 0}
</style></head>
<body>
<h1>Character studio</h1>
<label>Name <input id="displayName" maxlength="24"></label>
<label>Tag <input id="tag" maxlength="5"></label>
<label>Gender <select id="gender"><option>Female</option><option>Male</option><option selected>Other</option></select></label>
<label>Travel <select id="travel"><option>FOOT</option><option>BIKE</option><option>SCOOTER</option></select></label>
<label>Skin <input id="skin" type="color" value="#C68642"></label>
<label>Hair <input id="hair" type="color" value="#2C1A0E"></label>
<label>Eyes <input id="eyes" type="color" value="#3D5A80"></label>
<label>Hair style <select id="hairStyle"><option>hair_short</option><option>hair_long</option><option>hair_bob</option><option>hair_curly</option></select></label>
<label>Top <select id="top"><option>top_tee</option><option>top_hoodie</option><option>top_jacket</option></select></label>
<label>Bottom <select id="bottom"><option>bottom_jeans</option><option>bottom_shorts</option><option>bottom_skirt</option></select></label>
<p><a id="done" href="valrodex://char/done">Done</a></p>
<script>
var $ = function (id) { return document.getElementById(id); };
var profile = {appearance: {}};
$("travel").value = "{{travel}}";
function sync() { $("done").href = "valrodex://char/done?mode=" + $("travel").value; }
$("travel").onchange = sync; sync();
var token = localStorage.getItem("valrodex_access_token");
if (token) {
  fetch("api/me/profile", {headers: {Authorization: "Bearer " + token}})
    .then(function (r) { return r.json(); })
    .then(function (b) {
      profile = b.profile || profile;
      $("displayName").value = profile.displayName || "";
      $("tag").value = profile.tag || "";
      if (profile.gender) $("gender").value = profile.gender;
      ["skin", "hair", "eyes", "hairStyle", "top", "bottom"].forEach(function (k) {
        if (profile.appearance && profile.appearance[k]) $(k).value = profile.appearance[k];
      });
    }).catch(function () {});
}
window.valrodexStudioState = function () {
  var a = Object.assign({}, profile.appearance || {});
  ["skin", "hair", "eyes", "hairStyle", "top", "bottom"].forEach(function (k) { a[k] = $(k).value; });
  return {ok: true, displayName: $("displayName").value, tag: $("tag").value, gender: $("gender").value,
    avatarId: profile.avatarId || "humanoid_v1", travelMode: $("travel").value, appearance: a};
};
</script>
</body></html>
""".trimIndent()
