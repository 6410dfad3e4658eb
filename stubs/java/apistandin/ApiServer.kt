// Stands in for the app's backend (the resident-portal API under <base>/api/), which can't be had:
// a small working server on 127.0.0.1 that keeps its state in memory, seeded from stubs/seed.json.
// This file holds the server, the routing, the token check, the state and the JSON and date
// helpers; each area's endpoints are in its own *Routes.kt file.
package apistandin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** An error answer: `{"success":false,"message":...}` with the given HTTP status. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

class Reply(val status: Int, val body: ByteArray, val contentType: String) {
    constructor(status: Int, json: JsonObject) : this(status, json.toString().toByteArray(), "application/json; charset=utf-8")
}

/** A success answer: `{"success":true, ...pairs}`. */
fun ok(vararg pairs: Pair<String, Any?>): Reply = Reply(200, obj("success" to true, *pairs))

fun html(body: String): Reply =
    Reply(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")

/** A JSON object from pairs; null values are left out. */
fun obj(vararg pairs: Pair<String, Any?>): JsonObject {
    val json = JsonObject()
    for ((key, value) in pairs) {
        if (value != null && value !is JsonNull) json.add(key, element(value))
    }
    return json
}

fun element(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().also { array -> value.forEach { array.add(element(it)) } }
    else -> throw IllegalArgumentException("Not a JSON value: $value")
}

fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }

/** The string at [key], or null when it is absent or JSON null. */
fun JsonObject.str(key: String): String? {
    val value = get(key)
    return if (value == null || value.isJsonNull) null else if (value.isJsonPrimitive) value.asString else value.toString()
}

fun JsonObject.bool(key: String): Boolean = str(key).let { it == "true" || it == "1" }

fun JsonObject.array(key: String): JsonArray = getAsJsonArray(key) ?: JsonArray().also { add(key, it) }

fun JsonObject.required(key: String, message: String): String {
    val value = str(key)
    if (value.isNullOrBlank()) fail(422, message)
    return value
}

/** A copy of the object without the given (internal) keys. */
fun JsonObject.without(vararg keys: String): JsonObject {
    val copy = deepCopy()
    keys.forEach { copy.remove(it) }
    return copy
}

fun JsonArray.hasValue(value: String?): Boolean = any { !it.isJsonNull && it.asString == value }

fun JsonArray.addOnce(value: String?) {
    if (value != null && !hasValue(value)) add(value)
}

fun JsonArray.removeWhere(predicate: (JsonElement) -> Boolean) {
    val iterator = iterator()
    while (iterator.hasNext()) {
        if (predicate(iterator.next())) iterator.remove()
    }
}

private const val ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"

/** Every date the server answers with: ISO-8601 with millis and offset, in UTC. */
fun iso(date: Date): String = SimpleDateFormat(ISO_PATTERN, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

fun now(): String = iso(Date())

/**
 * Reads the date forms the app sends or the seed holds: ISO-8601 (with or without millis),
 * Date.toString() ("EEE MMM dd HH:mm:ss zzz yyyy"), Gson's default US form ("Mar 4, 2019 3:41:07 PM",
 * "Mar 4, 2019, 3:41:07 PM" on Java 9 and later),
 * ISO local dates ("2019-03-04") and basic ISO dates ("20190304"). Null when none fits.
 */
fun parseDate(text: String?): Date? {
    if (text.isNullOrBlank()) return null
    val plain = text.replace('\u202F', ' ').trim()
    val patterns = listOf(ISO_PATTERN, "yyyy-MM-dd'T'HH:mm:ssXXX", "EEE MMM dd HH:mm:ss zzz yyyy",
        "MMM d, yyyy h:mm:ss a", "MMM d, yyyy, h:mm:ss a", "yyyy-MM-dd", "yyyyMMdd")
    for (pattern in patterns) {
        val position = ParsePosition(0)
        val date = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(plain, position)
        if (date != null && position.index == plain.length) return date
    }
    return null
}

class ApiServer(seed: File = File("stubs/seed.json")) {

    /** One request: its path parameters, query, body and (on authenticated routes) its user. */
    class Call(val params: Map<String, String>, val query: Map<String, String>,
               val contentType: String, val bytes: ByteArray) {
        lateinit var user: JsonObject

        /** The JSON body, or the form fields as strings; empty for other bodies. */
        val body: JsonObject by lazy {
            when {
                contentType.startsWith("application/json") && bytes.isNotEmpty() -> try {
                    JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
                } catch (e: RuntimeException) {
                    fail(400, "The request body is not a JSON object.")
                }
                contentType.startsWith("application/x-www-form-urlencoded") ->
                    obj(*decodePairs(String(bytes, Charsets.UTF_8)).toList().toTypedArray())
                else -> JsonObject()
            }
        }

        fun path(name: String): String = params.getValue(name)
    }

    private class Route(val method: String, val segments: List<String>, val auth: Boolean, val handler: (Call) -> Reply)

    private val state: JsonObject = JsonParser.parseString(seed.readText()).asJsonObject
    private val routes = ArrayList<Route>()
    private val random = SecureRandom()
    private var nextId = 1000
    private var server: HttpServer? = null

    val port: Int
        get() = server!!.address.port

    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    init {
        sessionRoutes()
        communityRoutes()
        maintenanceRoutes()
        messageRoutes()
        reservationRoutes()
        visitorRoutes()
        dealRoutes()
        eventRoutes()
        leaseRenewalRoutes()
        moveInReportRoutes()
        petRoutes()
        surveyRoutes()
    }

    @JvmOverloads
    fun start(port: Int = 0): ApiServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/api/") { exchange -> handle(exchange) }
        server.start()
        this.server = server
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The live collection (e.g. "users", "reservations"); tests read what the app stored here. */
    fun all(collection: String): JsonArray = synchronized(state) { state.array(collection) }

    fun find(collection: String, id: String?): JsonObject? = all(collection).objects().firstOrNull { it.str("id") == id }

    /** The object with that id, or a 404 answer naming [what]. */
    fun get(collection: String, id: String?, what: String): JsonObject = find(collection, id) ?: fail(404, "$what not found.")

    /** Adds the object to the collection, giving it a new id unless it has one. */
    fun insert(collection: String, item: JsonObject): JsonObject {
        if (item.str("id") == null) item.addProperty("id", newId())
        all(collection).add(item)
        return item
    }

    fun newId(): String = (nextId++).toString()

    fun newToken(): String = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Keeps uploaded bytes (photos, signatures) and answers the URL they are served at. */
    fun storeUpload(bytes: ByteArray, contentType: String): String {
        val upload = insert("uploads", obj("content_type" to contentType, "data" to Base64.getEncoder().encodeToString(bytes), "created_at" to now()))
        return baseUrl + "api/uploads/" + upload.str("id")
    }

    /** Same for a base64 string sent by the app (Android's Base64.DEFAULT has line breaks). */
    fun storeBase64Upload(base64: String, contentType: String): String {
        val bytes = try {
            Base64.getMimeDecoder().decode(base64)
        } catch (e: IllegalArgumentException) {
            fail(422, "The image could not be read.")
        }
        return storeUpload(bytes, contentType)
    }

    fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Reply) {
        routes.add(Route(method, path.split("/"), auth, handler))
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(state) { dispatch(exchange) }
        } catch (e: ApiError) {
            Reply(e.status, obj("success" to false, "message" to e.message))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("success" to false, "message" to "Server error: $e"))
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val segments = exchange.requestURI.rawPath.removePrefix("/api/").split("/").map { URLDecoder.decode(it, "UTF-8") }
        val matches = routes.mapNotNull { route -> match(route, segments)?.let { route to it } }
        if (matches.isEmpty()) fail(404, "Not found.")
        val (route, params) = matches.firstOrNull { it.first.method == exchange.requestMethod }
            ?: fail(405, "Method not allowed.")
        val call = Call(params, decodePairs(exchange.requestURI.rawQuery ?: ""),
            exchange.requestHeaders.getFirst("Content-Type") ?: "", exchange.requestBody.readBytes())
        if (route.auth) {
            val token = exchange.requestHeaders.getFirst("X-Mobile-Doorman-Token")
            val session = all("tokens").objects().firstOrNull { !token.isNullOrEmpty() && it.str("token") == token }
            call.user = find("users", session?.str("user_id")) ?: fail(401, "Your session has expired. Please sign in again.")
        }
        return route.handler(call)
    }

    /** Path parameters when the path fits the route; a segment "{id}.json" matches "12.json". */
    private fun match(route: Route, segments: List<String>): Map<String, String>? {
        if (route.segments.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((pattern, segment) in route.segments.zip(segments)) {
            if (pattern.startsWith("{")) {
                val suffix = pattern.substringAfter("}")
                if (!segment.endsWith(suffix) || segment.length == suffix.length) return null
                params[pattern.substring(1, pattern.indexOf('}'))] = segment.removeSuffix(suffix)
            } else if (pattern != segment) {
                return null
            }
        }
        return params
    }

    companion object {
        /** "a=1&b=x%20y" to pairs; a trailing "?" gives an empty query. */
        fun decodePairs(text: String): Map<String, String> =
            text.split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
    }
}

/** Starts the server alone: `ApiServerKt [port] [seed file]` (port 8080 by default). */
fun main(args: Array<String>) {
    val server = ApiServer(File(args.getOrNull(1) ?: "stubs/seed.json")).start(args.getOrNull(0)?.toInt() ?: 8080)
    println("API stand-in listening on ${server.baseUrl}")
}
