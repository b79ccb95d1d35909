/*
 * The race committee's order to stop a tracker, as the server sends it in a positions reply:
 * {"stop":{"reason":"…","issuedAt":<epoch ms>}}. An order counts only for a run started before it was
 * issued, so START after a stop sends again.
 */
package ch.daltetor.tracker

import org.json.JSONException
import org.json.JSONObject

data class StopOrder(val reason: String, val issuedAt: Long) {
    /** Nur ein Stopp-Befehl, der nach dem Start dieses Laufs erteilt wurde, beendet ihn. */
    fun shouldStop(startedAt: Long): Boolean = issuedAt > startedAt

    companion object {
        /** Liest den Stopp-Befehl aus der Antwort - oder null, wenn sie keinen enthaelt. */
        fun parse(body: String): StopOrder? = try {
            JSONObject(body).optJSONObject("stop")?.let { StopOrder(it.getString("reason"), it.getLong("issuedAt")) }
        } catch (e: JSONException) {
            null
        }
    }
}
