/*
 * Stand-in for the regatta tracker server, which can't be had here: a small working replacement on
 * the JDK's HTTP server that answers what the app's Net calls, with the same token handling
 * ("Authorization: Bearer <token>") and field names. Its state starts from server-data.json beside
 * this file (the regatta's classes, the trackers, the events) and is kept in memory. The race
 * committee's stop is POST <tracker URL>/stop with {"reason":"…"}.
 */
package trackerserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom

class TrackerServer(data: JSONObject, port: Int = 0) {
    class Tracker(val id: String, val token: String, val boatName: String) {
        var registration: JSONObject? = null
        val positions = ArrayList<JSONObject>()
        var stop: JSONObject? = null
    }

    private val classes: JSONArray = data.getJSONArray("classes")
    /** Alle Tracker nach Id; Zugriff nur mit dem Lock des Servers. */
    val trackers = LinkedHashMap<String, Tracker>()
    private val events = LinkedHashMap<String, JSONObject>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val base: String get() = "http://${InetAddress.getLoopbackAddress().hostAddress}:${http.address.port}"

    init {
        for (t in objects(data.getJSONArray("trackers"))) {
            trackers[t.getString("id")] = Tracker(t.getString("id"), t.getString("token"), t.getString("boatName"))
        }
        for (e in objects(data.getJSONArray("events"))) events[e.getString("key")] = e
        http.createContext("/") { handle(it) }
    }

    fun start() = http.start()
    fun stop() = http.stop(0)

    /** Links of every tracker and event that the server knows. */
    @Synchronized fun links(): List<String> =
        trackers.values.map { "Tracker ${it.boatName}: $base/t/${it.id}?token=${it.token}" } +
            events.values.map { "Event ${it.getString("name")}: $base/anmelden.html?k=${it.getString("key")}" }

    /** Stopp der Wettfahrtleitung, mit der Zeit des Servers gestempelt. */
    @Synchronized fun stopTracker(id: String, reason: String) {
        trackers[id]?.stop = JSONObject().put("reason", reason).put("issuedAt", System.currentTimeMillis())
        println("Tracker $id: Stopp - $reason")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        val tracker = TRACKER.matchEntire(path)
        val signup = SIGNUP.matchEntire(path)
        val (code, reply) = synchronized(this) {
            when {
                path == "/api/regatta" -> 200 to JSONObject().put("classes", classes)
                signup != null -> event(ex.requestMethod, signup.groupValues[1], body, ex.requestHeaders.getFirst("Host"))
                tracker != null -> tracker(ex, tracker.groupValues[1], tracker.groupValues[2], body)
                else -> 404 to error("Nicht gefunden")
            }
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun tracker(ex: HttpExchange, id: String, part: String, body: String): Pair<Int, JSONObject> {
        val t = trackers[id] ?: return 404 to error("Tracker unbekannt")
        if (ex.requestMethod + part == "POST/stop") {
            stopTracker(id, JSONObject(body).getString("reason"))
            return 200 to JSONObject().put("stop", t.stop)
        }
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer ${t.token}") return 401 to error("Token ungültig")
        return when (ex.requestMethod + part) {
            "POST/positions" -> {
                val batch = objects(JSONObject(body).getJSONArray("positions"))
                t.positions.addAll(batch)
                println("Tracker $id: ${batch.size} Positionen erhalten")
                200 to JSONObject().put("received", batch.size).putOpt("stop", t.stop)
            }
            "GET" -> 200 to JSONObject().put("id", id).put("boatName", t.boatName)
            "GET/registration" -> 200 to JSONObject().put("registration", t.registration ?: JSONObject.NULL)
            "PUT/registration" -> register(t, JSONObject(body))
            else -> 405 to error("Methode nicht erlaubt")
        }
    }

    private fun register(t: Tracker, r: JSONObject): Pair<Int, JSONObject> {
        if (objects(classes).none { it.getString("id") == r.optString("classId") }) {
            return 400 to error("Diese Klasse gibt es an dieser Regatta nicht")
        }
        t.registration = JSONObject().put("sailNo", r.getString("sailNo")).put("helm", r.optString("helm"))
            .put("classId", r.getString("classId"))
        return 200 to JSONObject().put("registration", t.registration)
    }

    private fun event(method: String, key: String, body: String, host: String): Pair<Int, JSONObject> {
        val ev = events[key] ?: return 404 to error("Event unbekannt")
        if (method == "GET") return 200 to JSONObject(ev.toString()).put("classes", classes)
        val r = JSONObject(body)
        val email = r.optString("email").trim()
        val mailed = email.isNotEmpty() && ev.getBoolean("mailReady")
        val refusal = when {
            !ev.getBoolean("open") -> "Die Anmeldung für dieses Event ist geschlossen"
            email.isEmpty() && !ev.getBoolean("allowNoEmail") -> "Für dieses Event ist eine Mail-Adresse nötig"
            !r.optBoolean("consent") -> "Ohne Zustimmung zur Datenschutzerklärung keine Anmeldung"
            else -> null
        }
        if (refusal != null) return 400 to error(refusal)
        val t = Tracker("e" + hex(4), hex(16), "${r.optString("sailNo")} ${r.optString("helm")}".trim())
        val (code, reply) = register(t, r)
        if (code != 200) return code to reply
        trackers[t.id] = t
        val link = "http://$host/t/${t.id}?token=${t.token}"
        if (mailed) println("Event $key: Tracker-Link an $email geschickt: $link")
        // Ist die Mail-Adresse Pflicht, kommt der Link nur per Mail.
        if (!mailed || ev.getBoolean("allowNoEmail")) reply.put("link", link)
        return 200 to reply.putOpt("email", email.takeIf { mailed })
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun error(message: String) = JSONObject().put("error", message)

    companion object {
        private val TRACKER = Regex("/api/trackers/([^/]+)(/positions|/registration|/stop)?")
        private val SIGNUP = Regex("/api/signup/([^/]+)")
        const val DATA = "stubs/trackerserver/server-data.json"

        fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

        fun load(port: Int = 0) = TrackerServer(JSONObject(File(DATA).readText()), port)
    }
}

/** Startet den Server auf dem Loopback-Port aus dem ersten Argument (Vorgabe 8080). */
fun main(args: Array<String>) {
    val server = TrackerServer.load(args.firstOrNull()?.toInt() ?: 8080)
    server.start()
    server.links().forEach(::println)
}
