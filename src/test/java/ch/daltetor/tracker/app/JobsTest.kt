/*
 * Drives MainActivity and TrackingService under Robolectric against a TrackerServer started for
 * each test, checking what the user sees: views, toasts, dialogs, started activities and
 * notifications. Net calls answer on background threads, so every step that waits on the server
 * goes through until, which alternates running the main looper with real sleeps. TrackingStatus is
 * a global object, so setUp resets its fields and each test stores the link it needs in Prefs.
 * Tracking tests start the service from the intent MainActivity queued and feed it GPS fixes
 * through the shadow location manager.
 */
package ch.daltetor.tracker.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import ch.daltetor.tracker.R
import ch.daltetor.tracker.Registration
import ch.daltetor.tracker.TrackerLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import trackerserver.TrackerServer
import java.time.Duration

/** One test a job, through MainActivity and TrackingService, against the tracker-server stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TrackerServer.load()
    /**
     * Epoch milliseconds; fix() adds 1000 before each GPS fix, so fix times keep rising within a
     * test.
     */
    private var fixTime = 1_800_000_000_000L

    @Before fun setUp() {
        server.start()
        TrackingStatus.running = false
        TrackingStatus.message = ""
        TrackingStatus.lastSentLocal = 0
    }

    @After fun tearDown() {
        server.stop()
        // Clearing the property makes later scans fail again, as the first scan in
        // linkSetupByQrScan needs.
        System.clearProperty("tracker.qr")
    }

    private fun link(token: String = "geheim1") = "${server.base}/t/boot1?token=$token"
    private fun controller(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    private fun event(key: String) = Intent(Intent.ACTION_VIEW, Uri.parse("${server.base}/anmelden.html?k=$key"))
    private fun launch(intent: Intent? = null) = controller(intent).get()
    private fun assertOpensApp(view: Intent) =
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    private fun MainActivity.text(id: Int) = v<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = v<View>(id).performClick()
    private fun MainActivity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Runs the main looper while background threads answer, until [done]. */
    private fun until(what: String, done: () -> Boolean) {
        // Each round idles the looper, then sleeps 50 ms of real time for background requests, so
        // a wait gives up after about 15 seconds of real sleep.
        repeat(300) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out: $what")
    }

    @Test fun startShowsSetup() {
        val a = launch()
        assertTrue(a.shown(R.id.setupGroup))
        assertFalse(a.shown(R.id.regGroup))
        assertFalse(a.shown(R.id.runGroup))
    }

    @Test fun linkSetupByPasteAndOpenedLink() {
        val c = controller()
        val a = c.get()
        // Text without any link gives a toast and leaves the setup group shown.
        a.v<EditText>(R.id.etLink).setText("kein Link")
        a.click(R.id.btnConnect)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Das ist weder ein Tracker-Link"))
        assertTrue(a.shown(R.id.setupGroup))

        // A link inside surrounding text is accepted; the boat name then comes from the server,
        // and after it the class list.
        a.v<EditText>(R.id.etLink).setText("Unser Tracker: ${link()}")
        a.click(R.id.btnConnect)
        until("boat name") { a.text(R.id.tvBoat) == "Boot: Seestern" }
        assertEquals("boot1", Prefs.link(a)?.trackerId)
        // The save button reads Registrieren once the classes have arrived.
        until("class list") { a.text(R.id.btnRegSave) == "Registrieren" }
        assertTrue(a.shown(R.id.regGroup))

        // The same link opened from outside must resolve to MainActivity, and is then only
        // reported as already set up.
        val opened = Intent(Intent.ACTION_VIEW, Uri.parse(link()))
        assertOpensApp(opened)
        c.newIntent(opened)
        assertEquals("Dieser Tracker ist schon eingerichtet", ShadowToast.getTextOfLatestToast())
    }

    @Test fun linkSetupByQrScan() {
        val c = controller()
        val a = c.get()
        // Without tracker.qr the scanner task fails and the app shows its unavailable toast.
        a.click(R.id.btnScan)
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("QR-Scanner nicht verfügbar"))

        System.setProperty("tracker.qr", link())
        a.click(R.id.btnScan)
        until("linked") { Prefs.link(a)?.token == "geheim1" }

        // Another tracker's link while one is stored asks for confirmation in a dialog.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${server.base}/t/boot2?token=geheim2")))
        assertEquals("Anderen Tracker einrichten?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun eventSignup() {
        assertOpensApp(event("herbst2026"))
        val a = launch(event("herbst2026"))
        until("event") { a.text(R.id.tvRegTitle) == "Anmeldung: Herbstregatta" }
        assertFalse(a.shown(R.id.setupGroup))
        // The privacy link starts an activity for the server's privacy section.
        a.click(R.id.tvPrivacy)
        assertEquals("${server.base}/impressum.html#datenschutz", shadowOf(app).nextStartedActivity.dataString)

        a.v<EditText>(R.id.etSail).setText("SUI 7")
        // Position 2 of the class spinner is J/70 here, as the summary and the server's classId
        // below show.
        a.v<Spinner>(R.id.spClass).setSelection(2)
        a.click(R.id.btnRegSave)
        // Saving without the consent box is refused at once, with no wait on the server.
        assertEquals("Bitte der Datenschutzerklärung zustimmen (Häkchen)", a.text(R.id.tvRegMsg))

        a.v<CheckBox>(R.id.cbConsent).isChecked = true
        a.click(R.id.btnRegSave)
        // A successful signup stores the returned link and the event key, and the server holds the
        // chosen class for the new tracker.
        until("signed up") { Prefs.link(a) != null }
        assertTrue(a.shown(R.id.runGroup))
        assertEquals("herbst2026", Prefs.eventKey(a))
        assertEquals("✓ Registriert: SUI 7 · J/70 (YS 98.5)", a.text(R.id.tvReg))
        // Reads the server's tracker map while holding the server's monitor, since the requests
        // were answered on other threads.
        val reg = synchronized(server) { server.trackers.getValue(Prefs.link(a)!!.trackerId).registration }
        assertEquals("j70", reg?.getString("classId"))
    }

    @Test fun eventChecksAndLinkByMail() {
        val closed = launch(event("geschlossen"))
        until("closed") { closed.text(R.id.tvRegMsg).startsWith("Die Anmeldung für dieses Event ist geschlossen") }

        val a = launch(event("mailpflicht"))
        until("event") { a.text(R.id.tvRegTitle) == "Anmeldung: Clubmeisterschaft" }
        a.v<EditText>(R.id.etSail).setText("SUI 8")
        a.v<Spinner>(R.id.spClass).setSelection(1)
        a.v<CheckBox>(R.id.cbConsent).isChecked = true
        // This event needs an email: an empty field, then "anna@", are refused; a valid address
        // ends in the Angemeldet dialog with no link stored, because the link goes out by mail.
        a.click(R.id.btnRegSave)
        assertEquals("Für dieses Event ist eine Mail-Adresse nötig", a.text(R.id.tvRegMsg))
        a.v<EditText>(R.id.etEmail).setText("anna@")
        a.click(R.id.btnRegSave)
        assertEquals("Bitte eine gültige Mail-Adresse eingeben (oder das Feld leer lassen)", a.text(R.id.tvRegMsg))
        a.v<EditText>(R.id.etEmail).setText("anna@example.ch")
        a.click(R.id.btnRegSave)
        until("mail dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Angemeldet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(null, Prefs.link(a))
        assertTrue(a.shown(R.id.setupGroup))
    }

    @Test fun boatRegistration() {
        Prefs.setLink(app, TrackerLink.parse(link())!!)
        val a = launch()
        until("class list") { a.text(R.id.btnRegSave) == "Registrieren" }
        // An empty sail number is refused with Registration.validate's text.
        a.click(R.id.btnRegSave)
        assertEquals("Bitte die Segelnummer eingeben", a.text(R.id.tvRegMsg))

        a.v<EditText>(R.id.etSail).setText(" SUI 42 ")
        // The query narrows the class list to one match, so selection 1 is then ILCA 7, as the
        // summary shows.
        a.v<EditText>(R.id.etClassQuery).setText("ilca")
        assertEquals("1 Treffer", a.text(R.id.tvClassHint))
        a.v<Spinner>(R.id.spClass).setSelection(1)
        // The sail number is saved trimmed, and the run group appears only once the server has
        // accepted it.
        a.click(R.id.btnRegSave)
        until("registered") { a.shown(R.id.runGroup) }
        assertEquals("✓ Registriert: SUI 42 · ILCA 7 (YS 105)", a.text(R.id.tvReg))
        val reg = synchronized(server) { server.trackers.getValue("boot1").registration }
        assertEquals("SUI 42", reg?.getString("sailNo"))
    }

    @Test fun rejectedLinkAndNoNetwork() {
        // A wrong token shows the refusal with a warning sign and hides the registration form.
        Prefs.setLink(app, TrackerLink.parse(link("falsch"))!!)
        val rejected = launch()
        until("link problem") { rejected.text(R.id.tvReg) == "⚠ Token ungültig - bitte den Link neu einlesen" }
        assertFalse(rejected.shown(R.id.regGroup))

        Prefs.setLink(app, TrackerLink.parse(link())!!)
        Prefs.setRegistration(app, Registration("SUI 5", "", "j70"), "SUI 5 · J/70")
        // With the server down, the registration stored in Prefs is shown from its saved summary,
        // marked as offline.
        server.stop()
        val offline = launch()
        until("offline") { offline.text(R.id.tvReg) == "✓ Registriert: SUI 5 · J/70 (Stand ohne Netz)" }
    }

    /** START as the user presses it; the service is started with MainActivity's own intent. */
    private fun startTracking(token: String = "geheim1"): Pair<MainActivity, TrackingService> {
        Prefs.setLink(app, TrackerLink.parse(link(token))!!)
        Prefs.setRegistrationSkipped(app, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val a = launch()
        a.click(R.id.btnToggle)
        // Robolectric only records started services, so the test builds TrackingService from the
        // intent MainActivity queued and delivers it with start id 1.
        val svc = Robolectric.buildService(TrackingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertTrue(TrackingStatus.running)
        return a to svc
    }

    /** A GPS fix a second later, as the location manager hands it on. */
    private fun fix() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 47.05
            longitude = 8.31
            accuracy = 5f
            fixTime += 1000
            time = fixTime
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun received() = synchronized(server) { server.trackers.getValue("boot1").positions.size }

    @Test fun trackingSendsFixesUntilStopp() {
        val (a, svc) = startTracking()
        // The first START shows a dialog about running in the background.
        assertEquals("Im Hintergrund weiterlaufen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        until("running shown") { a.text(R.id.btnToggle) == "STOPP" }
        fix()
        fix()
        // Both fixes reach the server, and the status then shows nothing waiting.
        until("batch sent") { received() == 2 }
        until("status") { a.text(R.id.tvStatus).contains("Zuletzt gesendet: vor") }
        assertTrue(a.text(R.id.tvStatus).contains("Wartende Positionen: 0"))

        // STOPP queues a second service intent; delivering it with start id 2 makes the service
        // stop itself and clear the running flag.
        a.click(R.id.btnToggle)
        svc.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertFalse(TrackingStatus.running)
    }

    @Test fun serverStopOrderStopsTracker() {
        val (_, svc) = startTracking()
        idle()
        // The stop order is issued after the run started, so the reply to the next upload carries
        // it, and the service ends with its reason and a notification with id 2.
        server.stopTracker("boot1", "Wettfahrt abgebrochen.")
        fix()
        until("stopped") { shadowOf(svc).isStoppedBySelf }
        assertEquals("Wettfahrt abgebrochen. Der Tracker wurde beendet.", TrackingStatus.message)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals("Regatta-Tracker gestoppt", shadowOf(nm).getNotification(2).extras.getString("android.title"))
    }

    @Test fun wrongTokenStopsTracker() {
        val (_, svc) = startTracking(token = "falsch")
        fix()
        // A refused token stops the service with Uploader's text, and the server stores no
        // position.
        until("stopped") { shadowOf(svc).isStoppedBySelf }
        assertEquals("Token ungueltig - bitte den Link neu einlesen", TrackingStatus.message)
        assertEquals(0, received())
    }

    @Test fun rejectionKeepsReasonWhenNetworkIsGone() {
        val (_, svc) = startTracking(token = "falsch")
        fix()
        // The worker sees the rejection; the network is gone before the main thread's last flush.
        repeat(200) { if (TrackingStatus.message.isEmpty()) Thread.sleep(50) }
        server.stop()
        until("stopped") { shadowOf(svc).isStoppedBySelf }
        // The rejection text has to survive the later flush that fails for lack of network.
        assertEquals("Token ungueltig - bitte den Link neu einlesen", TrackingStatus.message)
    }

    @Test fun mapAndReset() {
        Prefs.setLink(app, TrackerLink.parse(link())!!)
        Prefs.setRegistrationSkipped(app, true)
        val a = launch()
        // The map button opens the server's index page; reset clears the stored link and returns
        // to setup.
        a.click(R.id.btnMap)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("${server.base}/index.html", view.dataString)

        a.click(R.id.btnReset)
        assertTrue(a.shown(R.id.setupGroup))
        assertEquals(null, Prefs.link(a))
    }
}
