/*
 * Extracts the server origin and event key from text that contains a signup link. The signup,
 * privacy and page URLs are then rebuilt from those two parts.
 * Provides helpers for event links and signup: reading one query parameter, building the signup
 * request body, and a loose email check.
 */
@file:JvmName("EventLinkKt")

package ch.daltetor.tracker

import java.net.URLDecoder
import org.json.JSONObject

/** An event's server origin and signup key, as carried by an event link. */
data class EventLink(val serverUrl: String, val key: String) {
    /** The signup submit endpoint for this event. */
    val signupUrl get() = "$serverUrl/api/signup/$key"

    /** The privacy section of the server's imprint page. */
    val privacyUrl get() = "$serverUrl/impressum.html#datenschutz"

    /** The event's signup page. */
    val pageUrl get() = "$serverUrl/anmelden.html?k=$key"

    companion object {
        private val KEY = Regex("^[A-Za-z0-9]{6,64}$")

        // Accepts /anmelden, /anmelden/ and /anmelden.html on any host.
        private val LINK = Regex(
            """(https?)://([^/\s?#]+)/anmelden(?:\.html)?/?\?([^#\s]*)""",
            RegexOption.IGNORE_CASE
        )

        /** Null unless the text is a link this app understands. */
        fun parse(text: String?): EventLink? {
            // find() searches anywhere in the text, so a link inside a longer message still
            // matches; null text becomes empty and yields null.
            val m = LINK.find((text ?: "").trim()) ?: return null
            val key = queryParam(m.groupValues[3], "k") ?: return null
            // The key is checked after decoding, so the URL getters only ever insert 6 to 64 ASCII
            // letters or digits.
            if (!KEY.matches(key)) return null
            // The scheme is lowercased, and the host is kept as written, including any port.
            val origin = "${m.groupValues[1].lowercase()}://${m.groupValues[2]}"
            return EventLink(origin, key)
        }
    }
}

/** First value of [name] in a `k=v&k2=v2` query string, or null. */
fun queryParam(query: String, name: String): String? {
    for (part in query.split('&')) {
        val eq = part.indexOf('=')
        // Skips parts that have no '=' or an empty name, such as "=x".
        if (eq <= 0) continue
        if (part.substring(0, eq) == name) {
            return try {
                // Decodes percent escapes and turns '+' into a space; a malformed escape such as
                // "%zz" returns null, and later parts with the same name are not tried.
                URLDecoder.decode(part.substring(eq + 1), "UTF-8")
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
    return null
}

/** The signup JSON body (sailNo, helm, classId, email, consent). */
fun signupJson(r: Registration, email: String, consent: Boolean = false): String =
    """{"sailNo":${jsonString(r.sailNo)},"helm":${jsonString(r.helm)},"classId":${jsonString(r.classId)},"email":${jsonString(email.trim())},"consent":$consent}"""

/** [s] as a JSON string literal, quoted and escaped. */
fun jsonString(s: String): String = JSONObject.quote(s)

/** Loose check for something@something.tld. */
fun looksLikeEmail(s: String): Boolean = s.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[A-Za-z]{2,}$"))
