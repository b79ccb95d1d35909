/*
 * Stores the tracker's server link, event key, boat name, yacht registration, running flag and
 * start time in one private SharedPreferences file, and names the position queue file kept in the
 * app's files directory. Reads return null, false or zero when a key is missing, and every write
 * uses apply(), which stores asynchronously. setLink and clearLink keep the entries consistent:
 * linking a different tracker ID deletes the queue file and the registration, and any link change
 * drops the boat name and event key.
 */
package ch.daltetor.tracker.app

import android.content.Context
import android.content.SharedPreferences
import ch.daltetor.tracker.Registration
import ch.daltetor.tracker.TrackerLink
import java.io.File

object Prefs {
    private const val FILE = "tracker"
    const val QUEUE_FILE = "queue.txt"

    /**
     * Every accessor opens this same private file, so all keys below share one store.
     */
    private fun sp(c: Context): SharedPreferences =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Liest Server-URL, Tracker-ID und Token - zurueck null, wenn bisher nicht verknuepft. */
    fun link(c: Context): TrackerLink? {
        val s = sp(c)
        // A link is returned only when all three values exist; after clearLink the token is gone,
        // so this yields null while the tracker ID stays stored.
        val url = s.getString("serverUrl", null) ?: return null
        val tid = s.getString("trackerId", null) ?: return null
        val tok = s.getString("token", null) ?: return null
        return TrackerLink(url, tid, tok)
    }

    fun setLink(c: Context, link: TrackerLink) {
        // The previous ID is read before editing so that a change of tracker can be detected; when
        // no ID was stored yet (first link), nothing is discarded.
        val old = sp(c).getString("trackerId", null)
        val e = sp(c).edit()
        // Ein anderer Tracker ⇒ alte Positionen nie senden, und die alte
        // Anmeldung ebenfalls verwerfen.
        if (old != null && old != link.trackerId) {
            // The queue file is deleted at once, outside the editor, so it is gone before the new
            // link is even written.
            File(c.filesDir, QUEUE_FILE).delete()
            // clearRegistration only adds removals to this editor, so they are committed in the
            // same apply() as the new link.
            clearRegistration(e)
        }
        // Boat name and event key are removed on every link, even when the tracker ID stays the
        // same.
        e.putString("serverUrl", link.serverUrl)
            .putString("trackerId", link.trackerId)
            .putString("token", link.token)
            .remove(Keys.BOAT)
            .remove(Keys.EVENT)
            .apply()
    }

    /** Gespeicherter Event-Schluessel - oder null. */
    fun eventKey(c: Context): String? = sp(c).getString(Keys.EVENT, null)
    fun setEventKey(c: Context, key: String) {
        sp(c).edit().putString(Keys.EVENT, key).apply()
    }

    /** Angemeldete Yacht als Anzeigetext - oder null. */
    fun registrationSummary(c: Context): String? = sp(c).getString(Keys.REG_SUMMARY, null)

    /** Gespeicherte Anmeldung der Yacht - oder null, wenn Segelnummer oder Klasse fehlen. */
    fun registration(c: Context): Registration? {
        val s = sp(c)
        val sail = s.getString(Keys.REG_SAIL, null) ?: return null
        val cls = s.getString(Keys.REG_CLASS, null) ?: return null
        // Helm is optional: a missing helm becomes an empty string, while a missing sail number or
        // class makes the whole registration null.
        return Registration(sail, s.getString(Keys.REG_HELM, "") ?: "", cls)
    }

    /**
     * A null registration clears every registration key, including the skipped flag; a non-null
     * one leaves the skipped flag as it is, and a null summary removes the stored summary.
     */
    fun setRegistration(c: Context, r: Registration?, summary: String?) {
        val e = sp(c).edit()
        if (r == null) {
            clearRegistration(e)
        } else {
            e.putString(Keys.REG_SAIL, r.sailNo)
                .putString(Keys.REG_HELM, r.helm)
                .putString(Keys.REG_CLASS, r.classId)
                .putString(Keys.REG_SUMMARY, summary)
        }
        e.apply()
    }

    /** Wurde die Anmeldung uebersprungen? */
    fun registrationSkipped(c: Context): Boolean = sp(c).getBoolean(Keys.REG_SKIPPED, false)

    fun setRegistrationSkipped(c: Context, v: Boolean) {
        sp(c).edit().putBoolean(Keys.REG_SKIPPED, v).apply()
    }

    /**
     * The skipped flag is cleared too, so after a tracker change the registration state starts
     * over.
     */
    private fun clearRegistration(e: SharedPreferences.Editor) {
        e.remove(Keys.REG_SAIL).remove(Keys.REG_HELM).remove(Keys.REG_CLASS)
            .remove(Keys.REG_SUMMARY).remove(Keys.REG_SKIPPED)
    }

    /** Reset: die Verknuepfung wird vergessen, die Tracker-ID bleibt bestehen. */
    fun clearLink(c: Context) {
        // The tracker ID is kept, so a later setLink with the same ID keeps the queue and the
        // registration; running is set to false so a system restart of the service does not resume
        // GPS.
        sp(c).edit().remove("serverUrl").remove("token").remove(Keys.BOAT).remove(Keys.EVENT)
            .putBoolean(Keys.RUNNING, false)
            .apply()
    }

    fun boatName(c: Context): String? = sp(c).getString(Keys.BOAT, null)
    fun setBoatName(c: Context, v: String) {
        sp(c).edit().putString(Keys.BOAT, v).apply()
    }

    fun running(c: Context): Boolean = sp(c).getBoolean(Keys.RUNNING, false)
    /**
     * Zero means no start time is stored; TrackingService then writes a fresh one when tracking
     * starts.
     */
    fun startedAt(c: Context): Long = sp(c).getLong("startedAt", 0L)
    fun setStartedAt(c: Context, v: Long) {
        sp(c).edit().putLong("startedAt", v).apply()
    }

    fun setRunning(c: Context, v: Boolean) {
        sp(c).edit().putBoolean(Keys.RUNNING, v).apply()
    }

    /** Wurde der Hinweis zur Akku-Optimierung schon gezeigt? */
    fun batteryHintShown(c: Context): Boolean = sp(c).getBoolean(Keys.BATTERY_HINT, false)
    fun setBatteryHintShown(c: Context) {
        sp(c).edit().putBoolean(Keys.BATTERY_HINT, true).apply()
    }

    /**
     * serverUrl, trackerId, token and startedAt are written as plain literals elsewhere in this
     * object, so those strings must stay identical in every method that uses them.
     */
    private object Keys {
        const val BOAT = "boatName"
        const val EVENT = "eventKey"
        const val RUNNING = "running"
        const val BATTERY_HINT = "batteryHint"
        const val REG_SAIL = "regSail"
        const val REG_HELM = "regHelm"
        const val REG_CLASS = "regClass"
        const val REG_SUMMARY = "regSummary"
        const val REG_SKIPPED = "regSkipped"
    }
}
