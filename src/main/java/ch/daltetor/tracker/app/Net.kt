/*
 * The app's HTTP client for the regatta tracker server, on HttpURLConnection and org.json. Every
 * tracker request carries the token as "Authorization: Bearer <token>". Calls block, so the UI runs
 * them on background threads. A reply the server refuses becomes a NetError with the text to show;
 * 401 and 404 on a tracker URL mark the link itself as rejected.
 */
package ch.daltetor.tracker.app

import ch.daltetor.tracker.BoatClass
import ch.daltetor.tracker.EventLink
import ch.daltetor.tracker.Poster
import ch.daltetor.tracker.Registration
import ch.daltetor.tracker.TrackerLink
import ch.daltetor.tracker.signupJson
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Net {
    class NetError(message: String, val linkRejected: Boolean = false) : Exception(message)

    data class RegattaInfo(val classes: List<BoatClass>, val mine: Registration?)
    data class EventInfo(
        val name: String, val open: Boolean, val mailReady: Boolean, val allowNoEmail: Boolean,
        val classes: List<BoatClass>
    )
    /** [link] is null when the tracker link goes out by mail, to [email]. */
    data class SignupResult(val link: String?, val email: String?)

    private const val TRACKER_UNKNOWN = "Tracker unbekannt - bitte den Link neu einlesen"
    private const val EVENT_UNKNOWN = "Event unbekannt - bitte den Link prüfen"

    /** Positionen senden (TrackingService -> Uploader). */
    val poster = Poster { url, token, body -> request("POST", url, token, body) }

    private fun request(method: String, url: String, token: String?, body: String? = null): Poster.Reply {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 10_000
            c.readTimeout = 15_000
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return Poster.Reply(code, text)
        } finally {
            c.disconnect()
        }
    }

    /** Das JSON einer 2xx-Antwort; sonst NetError mit der Meldung des Servers. */
    private fun json(r: Poster.Reply, notFound: String = TRACKER_UNKNOWN): JSONObject {
        if (r.code in 200..299) return JSONObject(r.body)
        throw when (r.code) {
            401 -> NetError("Token ungültig - bitte den Link neu einlesen", true)
            404 -> NetError(notFound, true)
            else -> NetError(runCatching { JSONObject(r.body).getString("error") }
                .getOrElse { "Server antwortet mit ${r.code}" })
        }
    }

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else getString(key)

    private fun classes(o: JSONObject): List<BoatClass> {
        val a = o.getJSONArray("classes")
        return (0 until a.length()).map { i ->
            a.getJSONObject(i).let {
                BoatClass(it.getString("id"), it.getString("name"),
                    if (it.isNull("yardstick")) null else it.getDouble("yardstick"))
            }
        }
    }

    /** Bootsname des Trackers - oder null bei jedem Fehler. */
    fun fetchBoatName(link: TrackerLink): String? =
        runCatching { json(request("GET", link.infoUrl, link.token)).str("boatName") }.getOrNull()

    fun fetchRegatta(link: TrackerLink): RegattaInfo {
        val mine = json(request("GET", link.registrationUrl, link.token)).optJSONObject("registration")
            ?.let { Registration(it.getString("sailNo"), it.optString("helm"), it.getString("classId")) }
        return RegattaInfo(classes(json(request("GET", link.regattaUrl, link.token))), mine)
    }

    /** Null, wenn gespeichert; sonst der Text fuer die Anzeige. */
    fun saveRegistration(link: TrackerLink, reg: Registration): String? = try {
        val body = JSONObject().put("sailNo", reg.sailNo).put("helm", reg.helm).put("classId", reg.classId)
        json(request("PUT", link.registrationUrl, link.token, body.toString()))
        null
    } catch (e: NetError) {
        e.message
    } catch (e: Exception) {
        "Server nicht erreichbar - Internet prüfen und erneut senden"
    }

    fun fetchEvent(ev: EventLink): EventInfo {
        val o = json(request("GET", ev.signupUrl, null), EVENT_UNKNOWN)
        return EventInfo(o.getString("name"), o.getBoolean("open"), o.getBoolean("mailReady"),
            o.getBoolean("allowNoEmail"), classes(o))
    }

    fun signupEvent(ev: EventLink, reg: Registration, email: String, consent: Boolean): SignupResult {
        val o = json(request("POST", ev.signupUrl, null, signupJson(reg, email, consent)), EVENT_UNKNOWN)
        return SignupResult(o.str("link"), o.str("email"))
    }
}
