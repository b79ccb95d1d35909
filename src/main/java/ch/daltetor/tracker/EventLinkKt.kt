/*
 * Provides helpers for event links and signup: reading one query parameter, building the signup
 * request body, and a loose email check.
 */
@file:JvmName("EventLinkKt")

package ch.daltetor.tracker

import java.net.URLDecoder
import org.json.JSONObject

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
