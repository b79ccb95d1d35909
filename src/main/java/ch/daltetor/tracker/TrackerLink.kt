/*
 * Parses a pasted tracker link into a server base URL, a tracker id and a token, and builds every
 * API endpoint from those three values. parse takes the first link in the text, checks the id
 * pattern and requires queryParam to yield a non-blank token, otherwise it returns null.
 */
package ch.daltetor.tracker

/**
 * Zerlegt einen Tracker-Link der Form:
 *
 *     https://<host>/t/<trackerId>?token=<geheim>
 */
data class TrackerLink(
    val serverUrl: String, // ohne Slash am Ende
    val trackerId: String,
    val token: String,
) {
    val positionsUrl: String get() = "$serverUrl/api/trackers/$trackerId/positions"
    val infoUrl: String get() = "$serverUrl/api/trackers/$trackerId"
    val regattaUrl: String get() = "$serverUrl/api/regatta"
    val registrationUrl: String get() = "$serverUrl/api/trackers/$trackerId/registration"
    val mapUrl: String get() = "$serverUrl/index.html"

    companion object {
        private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")

        /**
         * find is used rather than matches, so the link may sit inside other text; the host stops
         * at the first slash, whitespace, ? or #, and the query runs up to # or whitespace.
         */
        private val LINK = Regex("""(https?)://([^/\s?#]+)/t/([^/\s?#]+)(?:/)?(?:\?([^#\s]*))?""", RegexOption.IGNORE_CASE)

        /** Liest den ersten Tracker-Link aus dem Eingabefeld; Müll liefert null. */
        fun parse(text: String?): TrackerLink? {
            val m = LINK.find((text ?: "").trim()) ?: return null
            // IGNORE_CASE also accepts "HTTPS", so the scheme is lowercased to keep serverUrl
            // uniform.
            val scheme = m.groupValues[1].lowercase()
            val host = m.groupValues[2]
            val trackerId = m.groupValues[3]
            // The link pattern allows almost any id characters, so an id such as "a.b" or one of
            // 65 characters is rejected here.
            if (!ID.matches(trackerId)) return null
            val token = queryParam(m.groupValues[4], "token") ?: return null
            if (token.isBlank()) return null
            // The host group never contains a slash, so serverUrl never ends with one and the
            // endpoint strings never get a double slash.
            return TrackerLink("$scheme://$host", trackerId, token)
        }
    }
}
