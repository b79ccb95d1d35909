/*
 * Runs as a foreground location service that asks for a GPS fix every second on the main looper,
 * filters the fixes and appends them to the on-disk PositionQueue, while one worker thread flushes
 * the queue through Uploader every four seconds. The main thread and the worker share their state
 * through Prefs (link, running flag, start time) and the TrackingStatus object, which the UI
 * reads. Tracking needs a stored link to start. It can be stopped by the notification's stop
 * action, by a server rejection or by a server stop order, and it always ends on the main thread
 * after one last flush limited to 8 s. When the queue is empty, the worker sends a check-in at
 * most once a minute and otherwise refreshes the ongoing notification.
 */
package ch.daltetor.tracker.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import ch.daltetor.tracker.Fix
import ch.daltetor.tracker.FlushResult
import ch.daltetor.tracker.PositionQueue
import ch.daltetor.tracker.TrackerLink
import ch.daltetor.tracker.Uploader
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Haelt das GPS aktiv und sendet Positionen an den Server.
 * Laeuft als Foreground-Service mit FOREGROUND_SERVICE_TYPE_LOCATION.
 *
 * Fix -> lokale Queue -> Upload-Worker. Ohne Netz wird im Hintergrund
 * weiter gesammelt, die Queue entleert sich beim naechsten erfolgreichen Senden.
 */
class TrackingService : Service(), LocationListener {

    /**
     * With a single thread, sendNow never runs concurrently with itself, and the final flush that
     * stopTracking submits waits behind any flush still running.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Set in onCreate, which runs before any onStartCommand, so sendNow and onLocationChanged
     * always find it initialised.
     */
    private lateinit var queue: PositionQueue
    private var link: TrackerLink? = null
    private var uploader: Uploader? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards startTracking against repeated start commands, so location updates, the wake lock and
     * the send task are set up only once.
     */
    private var tracking = false
    @Volatile private var stopping = false   // wird beendet: nur noch senden, dann Schluss
    /**
     * Text from a server stop order, a rejection or a failed start, kept so that the flushes during
     * stopping show it instead of a generic retry message or an empty one.
     */
    @Volatile private var stopNote: String? = null
    @Volatile private var lastCheckIn = 0L   // wann zuletzt ein Lebenszeichen gesendet wurde
    private var sendTask: ScheduledFuture<*>? = null
    private var lastTs = 0L        // letzte Fix-Zeit - doppelte Provider-Callbacks filtern

    override fun onCreate() {
        super.onCreate()
        // The queue is loaded from the file, so positions left over from an earlier run are
        // counted and sent again.
        queue = PositionQueue(File(filesDir, Prefs.QUEUE_FILE))
        TrackingStatus.queueSize = queue.size()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is handled before the link check, so it works even after the link has
        // been cleared.
        if (intent?.action == ACTION_STOP) {
            stopTracking()
            return START_NOT_STICKY
        }
        // Neustart durch Android (START_STICKY) ohne Intent: nur, wenn Tracking
        // noch aktiv war, sonst nicht ungefragt GPS starten.
        if (intent == null && !Prefs.running(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Without a stored link there is no upload target, so the service ends before it goes into
        // the foreground.
        val l = Prefs.link(this)
        if (l == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        link = l
        // A fresh Uploader is built on every start command; sendNow reads the field on each run,
        // so a changed link takes effect even while tracking is already active.
        uploader = Uploader(queue, Net.poster, l)

        startInForeground(notification("Regatta-Tracker läuft"))
        startTracking(restart = intent == null)
        return START_STICKY
    }

    private fun startInForeground(n: Notification) {
        // From Android 10 (Q) on, the foreground service type is passed here; older versions only
        // take the ID and the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun startTracking(restart: Boolean) {
        if (tracking) return
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // 1 s Sollabstand. minDistance 0: takt-getrieben, nicht entfernungs-getrieben.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without location permission, tracking goes through the full stop path, which also
            // removes the foreground notification and ends the service.
            TrackingStatus.message = "Standort-Berechtigung fehlt - bitte in den Einstellungen erlauben"
            stopNote = TrackingStatus.message
            stopTracking(); return
        } catch (e: IllegalArgumentException) {
            // The GPS provider does not exist on this device, so the request fails and tracking is
            // stopped the same way.
            TrackingStatus.message = "Dieses Gerät hat kein GPS"
            stopNote = TrackingStatus.message
            stopTracking(); return
        }
        tracking = true
        stopping = false
        stopNote = null
        // The start time survives a system restart: it is rewritten on every start by intent or
        // when none is stored. A START_STICKY restart (no intent) keeps the original time, so stop
        // orders are checked against the first start.
        if (!restart || Prefs.startedAt(this) == 0L) {
            Prefs.setStartedAt(this, System.currentTimeMillis())
        }
        Prefs.setRunning(this, true)
        TrackingStatus.running = true
        TrackingStatus.message = ""
        // Provider callbacks report only changes, so the current GPS state is read once here.
        TrackingStatus.gpsOff = !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

        val pw = getSystemService(Context.POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running for uploads while the screen is off; it has no
        // timeout and is released only in stopTracking or onDestroy.
        wakeLock = pw.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "regattatracker:tracking"
        ).apply { acquire() }

        // Upload-Takt gedrosselt (nicht jede Sekunde senden; Standort erfasst jede Sekunde).
        sendTask = worker.scheduleWithFixedDelay({ sendNow() }, 2, SEND_EVERY_S, TimeUnit.SECONDS)
    }

    private fun stopTracking() {
        // Standort sofort abmelden, dann die letzten Positionen noch hoechstens 8 s lang senden.
        stopping = true
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try { lm.removeUpdates(this) } catch (e: SecurityException) {}
        // cancel(false) lets a flush that is already running finish; the final flush below is
        // queued after it.
        sendTask?.cancel(false)
        sendTask = null
        try {
            // Blocks the main thread for at most 8 s; a timeout or error is ignored, and unsent
            // positions stay in the queue file for the next start.
            worker.submit { sendNow() }.get(8, TimeUnit.SECONDS)
        } catch (_: Exception) {}

        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        tracking = false
        // Running is cleared so that a later restart without an intent does not turn GPS back on.
        Prefs.setRunning(this, false)
        TrackingStatus.running = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Cleanup is repeated here because the system can destroy the service without
        // stopTracking; Prefs.running is left unchanged, so after a system kill a START_STICKY
        // restart resumes tracking.
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        } catch (e: SecurityException) {}
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        tracking = false
        TrackingStatus.running = false
        // shutdown() lets tasks already queued finish but accepts no new ones.
        worker.shutdown()
        super.onDestroy()
    }

    // ---- LocationListener: Fixes sammeln (Thread = Looper des Haupt-Threads) ----

    override fun onLocationChanged(loc: Location) {
        val ts = loc.time
        // Example: two callbacks with the same fix time; the second is dropped because ts equals
        // lastTs.
        if (ts <= lastTs) return                 // doppelter Provider-Callback bei gleicher Zeit
        // -1 marks a missing accuracy; it passes the 100 m check, so such fixes are kept and sent
        // with accuracy null.
        val acc = if (loc.hasAccuracy()) loc.accuracy else -1f
        if (acc > MAX_ACCURACY_M) return         // Standort zu ungenau -> nicht senden
        // Updated only after the accuracy check, so a rejected fix does not move the time filter
        // forward.
        lastTs = ts
        val spd = if (loc.hasSpeed()) loc.speed.toDouble() else null

        val fix = Fix(
            ts = ts,
            lat = loc.latitude,
            lon = loc.longitude,
            accuracy = if (acc >= 0) acc.toDouble() else null,
            speed = spd,
            heading = if (loc.hasBearing() && (spd ?: 0.0) > 0.5) loc.bearing.toDouble() else null,
            battery = batteryFraction()
        )
        // The status is updated only when the queue accepted the fix.
        if (queue.add(fix)) {
            TrackingStatus.lastFixTs = ts
            TrackingStatus.lastFixLocal = System.currentTimeMillis()
            TrackingStatus.accuracyM = acc
            TrackingStatus.queueSize = queue.size()
        }
    }

    override fun onProviderEnabled(provider: String) { TrackingStatus.gpsOff = false }
    override fun onProviderDisabled(provider: String) { TrackingStatus.gpsOff = true }
    // Seit Android 10 nicht mehr aufgerufen, fuer aeltere Geraete noetig.
    @Deprecated("Seit Android 10 nicht mehr aufgerufen, aber fuer aeltere Geraete noetig")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    // ---- Upload (Worker-Thread) ----

    private fun sendNow() {
        // Before a start command has set a link there is no uploader, and the run does nothing.
        val up = uploader ?: return
        val (sent, result) = up.flushAll()

        // Ergebnis fuer die Anzeige.
        TrackingStatus.queueSize = queue.size()
        if (sent > 0) {
            // sentTotal is written only here, on the single worker thread.
            TrackingStatus.sentTotal += sent
            TrackingStatus.lastSentLocal = System.currentTimeMillis()
        }

        // Wird beendet: nur noch die Meldung setzen, nicht erneut stoppen.
        if (stopping) {
            // While stopping, the text of a stop order, rejection or failed start takes priority.
            // Without one, a retry tells the user the positions will be sent at the next start, a
            // rejection keeps its reason, and any other result clears the message.
            TrackingStatus.message = when (result) {
                is FlushResult.Retry -> if (stopNote != null) stopNote
                    else "Senden nicht möglich: ${result.reason}. Die Positionen werden beim nächsten Start gesendet."
                is FlushResult.Rejected -> stopNote ?: result.reason
                else -> stopNote
            } ?: ""
            return
        }

        when (result) {
            // Server lehnt die Positionen ab: Tracker beenden.
            is FlushResult.Rejected -> {
                TrackingStatus.message = result.reason
                stopNote = result.reason
                stopTrackingFromWorker()
                return
            }
            is FlushResult.Retry ->
                TrackingStatus.message =
                    "Senden nicht möglich: ${result.reason}. Die Positionen werden gespeichert und später gesendet."
            else -> TrackingStatus.message = ""
        }

        // Ist gerade nichts zu senden, ein Lebenszeichen schicken (hoechstens einmal pro Minute).
        val now = System.currentTimeMillis()
        // lastCheckIn starts at 0, so the first empty flush sends a check-in immediately, then at
        // most once every 60 s.
        if (result is FlushResult.Empty && now - lastCheckIn >= CHECK_IN_MS) {
            lastCheckIn = now
            up.checkIn()
        }

        // Stopp-Auftrag vom Server? Dann den Tracker beenden.
        val stop = up.stopOrder
        // The stopping check keeps a stop order from being acted on twice; the order is judged
        // against the stored start time.
        if (tracking && !stopping && stop != null && stop.shouldStop(Prefs.startedAt(this))) {
            // Set here on the worker so that runs before the main thread completes the stop only
            // update the message.
            stopping = true
            stopNote = "${stop.reason} Der Tracker wurde beendet."
            TrackingStatus.message = stopNote ?: ""
            notifyStopped(stop.reason)
            stopTrackingFromWorker()
            return
        }
        updateNotification()
    }

    /**
     * Tracking im Haupt-Thread beenden.
     * Wird aus dem Worker-Thread heraus aufgerufen.
     */
    private fun stopTrackingFromWorker() {
        // stopTracking waits on a task submitted to the single worker; called on the worker
        // itself, it would wait for itself until the 8 s timeout. Posting it to the main thread
        // avoids that.
        Handler(Looper.getMainLooper()).post { stopTracking() }
    }

    private fun notification(text: String): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if it is missing, so each notification refresh reuses it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Tracking", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request codes 0 and 1 keep the activity and service PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The stop button sends ACTION_STOP, which onStartCommand handles first.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, TrackingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Regatta-Tracker")
            .setContentText(text)
            .setContentIntent(open)
            .addAction(0, "Stopp", stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** Eigene Meldung zum Stopp, damit auffaellt, dass der Tracker nicht mehr laeuft. */
    private fun notifyStopped(reason: String) {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Regatta-Tracker gestoppt")
            .setContentText(reason)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("$reason Zum erneuten Senden die App öffnen und START drücken."))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(2, n)
    }

    private fun updateNotification() {
        // Example: the last send was 12,400 ms ago, which gives "vor 12 s" through integer
        // division.
        val ago = if (TrackingStatus.lastSentLocal > 0)
            "vor ${(System.currentTimeMillis() - TrackingStatus.lastSentLocal) / 1000} s" else "noch nicht"
        val text = if (TrackingStatus.message.isNotEmpty())
            "Problem: ${TrackingStatus.message.take(60)}"
        else
            "gesendet $ago · ${TrackingStatus.queueSize} wartend"
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIF_ID, notification(text))
    }

    private fun batteryFraction(): Double? {
        val bm = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Capacity is a percentage: 57 gives 0.57, and any value outside 0..100 is sent as unknown
        // (null).
        return if (pct in 0..100) pct / 100.0 else null
    }

    /**
     * Binding is not supported; the service is controlled only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * onStartCommand does not check this action: any intent other than stop starts tracking.
         */
        const val ACTION_START = "ch.daltetor.tracker.START"
        const val ACTION_STOP = "ch.daltetor.tracker.STOP"
        private const val CHANNEL = "tracking"
        private const val NOTIF_ID = 1
        private const val CHECK_IN_MS = 60_000L   // Lebenszeichen hoechstens 1x pro Minute
        private const val SEND_EVERY_S = 4L       // Upload-Takt (Positionen erfasst jede Sekunde)
        private const val MAX_ACCURACY_M = 100f   // ungenauere Standorte werden nicht gesendet
    }
}
