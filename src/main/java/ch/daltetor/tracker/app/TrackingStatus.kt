/*
 * Live tracking figures shared by the service's main and worker threads and the UI; each field is
 * volatile, but related fields are not updated together atomically.
 */
package ch.daltetor.tracker.app

/** Statuszahlen fuer die Anzeige in der UI. Vom Service geschrieben, von der UI gelesen. */
object TrackingStatus {
    @Volatile var running: Boolean = false
    @Volatile var sentTotal: Long = 0
    @Volatile var queueSize: Int = 0
    @Volatile var lastFixTs: Long = 0
    @Volatile var lastFixLocal: Long = 0
    @Volatile var lastSentLocal: Long = 0
    /**
     * -1 means no accuracy is known yet.
     */
    @Volatile var accuracyM: Float = -1f
    @Volatile var gpsOff: Boolean = false
    @Volatile var message: String = ""
}
