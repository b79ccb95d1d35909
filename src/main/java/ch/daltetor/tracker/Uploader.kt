/*
 * Sends queued positions to the server in batches through Poster and keeps the stop order from
 * every successful reply. checkIn posts an empty batch. flushOnce peeks at a batch and removes it
 * only after a 2xx reply or a 4xx other than 401/404, so network errors, 429 and 5xx keep the
 * batch for a later retry. flushAll repeats flushOnce until a result other than Sent comes back.
 */
package ch.daltetor.tracker

import java.io.IOException

/**
 * Uebertraegt die Warteschlange an den Server.
 *
 * Nach erfolgreichem Senden wird das abgeschickte Stueck **entfernt**.
 *
 * Beim Anmelden (Handshake) geht ein leeres Batch an den Server; die Antwort
 * liefert den Stopp-Befehl, auch wenn noch keine Punkte gesendet wurden.
 */
class Uploader(
    private val queue: PositionQueue,
    private val poster: Poster,
    private val link: TrackerLink,
    private val batchSize: Int = 500,
) {
    /** Stopp-Befehl aus der letzten Antwort. */
    @Volatile var stopOrder: StopOrder? = null
        /**
         * Volatile, so a reader on another thread sees the latest reply's value; failed posts
         * leave the previous value unchanged.
         */
        private set

    /**
     * Meldet sich mit einem leeren Batch beim Server an und liest den
     * Stopp-Befehl aus der Antwort.
     */
    fun checkIn(): Boolean {
        val reply = try {
            poster.post(link.positionsUrl, link.token, Fix.batchJson(emptyList()))
        } catch (e: IOException) {
            return false
        }
        // On any non-2xx reply, stopOrder keeps its previous value.
        if (reply.code !in 200..299) return false
        stopOrder = StopOrder.parse(reply.body)
        return true
    }

    /** Raeumt bis zu [batchSize] Stueck auf einmal ab. */
    fun flushOnce(): FlushResult {
        // peek rather than removal: the batch stays queued until the reply decides its fate.
        val batch = queue.peek(batchSize)
        if (batch.isEmpty()) return FlushResult.Empty
        val reply = try {
            poster.post(link.positionsUrl, link.token, Fix.batchJson(batch))
        } catch (e: IOException) {
            // Kein Netz: das Stueck bleibt in der Schlange.
            return FlushResult.Retry("keine Verbindung")
        }
        return when (reply.code) {
            in 200..299 -> {
                queue.drop(batch.size)
                stopOrder = StopOrder.parse(reply.body)
                FlushResult.Sent(batch.size)
            }
            // Zu viele Anfragen: Stueck bleibt gespeichert und wird spaeter erneut gesendet.
            429 -> FlushResult.Retry("Server antwortet mit 429")
            in 500..Int.MAX_VALUE -> FlushResult.Retry("Server antwortet mit ${reply.code}")
            // 401 and 404 are matched before the 400..499 branch, so these batches are not dropped
            // and stay queued.
            401 -> FlushResult.Rejected("Token ungueltig - bitte den Link neu einlesen")
            404 -> FlushResult.Rejected("Tracker unbekannt - bitte den Link neu einlesen")
            in 400..499 -> {
                // Ein vom Server abgelehntes Stueck wird verworfen, damit es
                // die restliche Schlange nicht blockiert.
                queue.drop(batch.size)
                // For example, a 422 reply drops the batch but reports Retry, so flushAll stops
                // after it.
                FlushResult.Retry("Stueck vom Server abgelehnt (${reply.code}), verworfen")
            }
            else -> FlushResult.Retry("unerwartete Antwort ${reply.code}")
        }
    }

    /** Baut die ganze Schlange ab; [maxBatches] schuetzt vor Endlosschleifen. */
    fun flushAll(maxBatches: Int = 40): Pair<Int, FlushResult> {
        var sent = 0
        var last: FlushResult = FlushResult.Empty
        // With batchSize 500 and 40 batches, one call sends at most 20000 fixes; if all 40
        // succeed, last is Sent and the queue may still hold items.
        repeat(maxBatches) {
            last = flushOnce()
            when (val r = last) {
                is FlushResult.Sent -> sent += r.count
                else -> return sent to last
            }
        }
        return sent to last
    }
}
