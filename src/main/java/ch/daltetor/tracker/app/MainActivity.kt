/*
 * Drives the app's single screen. It switches between link setup, boat registration or event
 * signup, and the start/stop panel, based on the link stored in Prefs, the pending event and a few
 * in-memory flags. Links arrive by paste, QR scan or an incoming VIEW intent, and all of them go
 * through connect or openEvent. Network work runs on plain background threads and posts results
 * back to the UI thread, where stale results are dropped by comparing the pending event or tracker
 * id. render rebuilds every visible element from that state after each change, and tick repeats it
 * once per second while the activity is resumed. Tracking itself is handed to TrackingService
 * through START and STOP actions, and live figures are read from TrackingStatus.
 */
package ch.daltetor.tracker.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import ch.daltetor.tracker.BoatClass
import ch.daltetor.tracker.EventLink
import ch.daltetor.tracker.PositionQueue
import ch.daltetor.tracker.R
import ch.daltetor.tracker.Registration
import ch.daltetor.tracker.TrackerLink
import ch.daltetor.tracker.looksLikeEmail

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

import java.io.File

import kotlin.concurrent.thread

/**
 * Eine Seite, drei Bereiche:
 *  1. Noch nicht eingerichtet → Tracker- oder Event-Link einfügen oder QR scannen
 *  2. Event-Anmeldung oder Registrierung → Booterfassung (Segel-Nr., Steuer, Klasse)
 *  3. Alles bereit → START / STOPP (genau ein Knopf, Status und Rückmeldung)
 */
class MainActivity : Activity() {

    /**
     * Main-thread handler that posts the once-per-second tick, so render always runs on the UI
     * thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Classes of the current regatta or event as last loaded from the server. The list stays empty
     * until a load succeeds, and several buttons treat an empty list as "load first".
     */
    private var classes: List<BoatClass> = emptyList()
    /**
     * Classes currently listed in the spinner after filtering. Spinner position n maps to
     * shownClasses[n - 1], because position 0 is the hint entry.
     */
    private var shownClasses: List<BoatClass> = emptyList()

    // Setup
    private lateinit var setupGroup: View
    private lateinit var etLink: EditText

    // Registrierung
    private lateinit var regGroup: View
    private lateinit var etSail: EditText
    private lateinit var etHelm: EditText
    private lateinit var etClassQuery: EditText
    private lateinit var spClass: Spinner
    private lateinit var tvClassHint: TextView
    private lateinit var tvReg: TextView
    private lateinit var btnRegEdit: Button
    private lateinit var btnRegSave: Button
    private lateinit var btnRegSkip: Button
    private lateinit var tvRegMsg: TextView
    private lateinit var tvRegTitle: TextView
    private lateinit var tvRegIntro: TextView
    private lateinit var etEmail: EditText
    private lateinit var cbConsent: CheckBox
    private lateinit var tvPrivacy: TextView
    /**
     * Event link whose signup is in progress. While it is set and no tracker link is stored,
     * render shows the signup form, and background results are discarded once it no longer equals
     * the event they were started for.
     */
    private var pendingEvent: EventLink? = null
    /**
     * Event details from fetchEvent. Null means they are not loaded yet or the last load failed,
     * which turns the save button into a reload.
     */
    private var eventInfo: Net.EventInfo? = null
    /**
     * Error text from a rejected tracker link. While it is non-null, the registration form stays
     * hidden and the warning replaces the registration summary.
     */
    private var linkProblem: String? = null
    /**
     * True while an existing registration is being edited. It forces the form visible and gives
     * the user's class choice priority over the server's.
     */
    private var regEditing = false
    // gespeicherte Registrierung konnte zuletzt nicht beim Server abgeglichen werden
    private var regOffline = false
    /**
     * Prevents overlapping requests: loadEvent and loadRegatta return at once while it is set, and
     * render disables the save button. Every background call clears it on the UI thread before
     * checking for stale results.
     */
    private var regBusy = false

    // Betrieb
    private lateinit var runGroup: View
    private lateinit var tvBoat: TextView
    private lateinit var btnToggle: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvMessage: TextView

    /**
     * Re-renders every second so ages, GPS state and queue size stay current. It is started from
     * onResume and removed in onPause, so it only runs while the screen is visible.
     */
    private val tick = object : Runnable {
        override fun run() { render(); ui.postDelayed(this, 1000) }
    }

    /**
     * Binds views and wires listeners. Screen state is not restored from the bundle; render reads
     * it from Prefs, and render first runs from onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvBoat = findViewById(R.id.tvBoat)
        tvStatus = findViewById(R.id.tvStatus)
        tvMessage = findViewById(R.id.tvMessage)
        setupGroup = findViewById(R.id.setupGroup)
        runGroup = findViewById(R.id.runGroup)
        btnToggle = findViewById(R.id.btnToggle)
        etLink = findViewById(R.id.etLink)

        findViewById<Button>(R.id.btnConnect).setOnClickListener { connect(etLink.text.toString()) }
        findViewById<Button>(R.id.btnScan).setOnClickListener { scan() }
        btnToggle.setOnClickListener { toggle() }
        // Opens the map URL of the stored link; does nothing while no link is stored.
        findViewById<Button>(R.id.btnMap).setOnClickListener {
            Prefs.link(this)?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.mapUrl))) }
        }
        // Forgets the configured tracker: a running service is stopped first, then the link is
        // cleared and the edit and error flags are reset, so render falls back to the setup
        // section.
        findViewById<Button>(R.id.btnReset).setOnClickListener {
            if (TrackingStatus.running) stopService(Intent(this, TrackingService::class.java)
                .setAction(TrackingService.ACTION_STOP))
            Prefs.clearLink(this)
            regEditing = false
            linkProblem = null
            render()
        }

        regGroup = findViewById(R.id.regGroup)
        etSail = findViewById(R.id.etSail)
        etHelm = findViewById(R.id.etHelm)
        spClass = findViewById(R.id.spClass)
        tvRegMsg = findViewById(R.id.tvRegMsg)
        btnRegSave = findViewById(R.id.btnRegSave)
        btnRegSkip = findViewById(R.id.btnRegSkip)

        tvReg = findViewById(R.id.tvReg)
        btnRegEdit = findViewById(R.id.btnRegEdit)

        etEmail = findViewById(R.id.etEmail)
        tvRegTitle = findViewById(R.id.tvRegTitle)
        tvRegIntro = findViewById(R.id.tvRegIntro)
        cbConsent = findViewById(R.id.cbConsent)
        tvPrivacy = findViewById(R.id.tvPrivacy)
        tvPrivacy.setOnClickListener {
            // Falls back to a fixed page when the pending event supplies no privacy URL of its
            // own. If no app can open the address, it is shown as a toast instead.
            val url = pendingEvent?.privacyUrl ?: "https://tracker.example/impressum.html#datenschutz"
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            catch (e: Exception) { Toast.makeText(this, url, Toast.LENGTH_LONG).show() }
        }

        etClassQuery = findViewById(R.id.etClassQuery)
        tvClassHint = findViewById(R.id.tvClassHint)
        // Every change to the search text rebuilds the spinner, passing the currently picked class
        // on as the selection.
        etClassQuery.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { setClassChoices(currentFormClass()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Fills the spinner with just the hint entry before any classes are loaded.
        setClassChoices(null)

        btnRegSave.setOnClickListener { saveRegistration() }
        // During an event signup this button cancels the signup. Otherwise it marks registration
        // as skipped only when none exists, so leaving the edit form never marks an existing
        // registration as skipped.
        btnRegSkip.setOnClickListener {
            pendingEvent?.let { cancelEvent(); return@setOnClickListener }
            if (Prefs.registration(this) == null) Prefs.setRegistrationSkipped(this, true)
            regEditing = false
            hideKeyboard()
            render()
        }
        // Switches to the edit view, prefilled from the stored registration and overwriting
        // whatever is in the fields.
        btnRegEdit.setOnClickListener {
            regEditing = true
            fillForm(Prefs.registration(this), force = true)
            tvRegMsg.text = ""
            render()
            if (classes.isEmpty()) loadRegatta()        // Klassenliste braucht der Picker ohnehin
        }

        // Handles a link the activity was launched with; links that arrive later come through
        // onNewIntent.
        handleLinkIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)     // ohne das bekommt getIntent() im nächsten Aufruf den ALTEN Link
        handleLinkIntent(intent)
    }

    /** Ein von aussen geöffneter Tracker- oder Event-Link richtet die App ein -
     *  das Einlesen per QR oder das Einfügen des Links entfallen. */
    private fun handleLinkIntent(intent: Intent?) {
        // Only VIEW intents carry a link, so a plain launcher start is ignored here.
        if (intent?.action != Intent.ACTION_VIEW) return
        // Start aus dem Verlauf: ein früher geöffneter Link darf nicht
        // nochmals umschalten.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        val text = intent.dataString ?: return
        intent.data = null   // Intent einmalig verbrauchen: Drehen/erneutes onNewIntent fände ihn sonst nochmal
        // Event-Link (…/anmelden.html?k=…): Anmeldung für ein Event
        EventLink.parse(text)?.let {
            openEvent(it)
            return
        }
        val parsed = TrackerLink.parse(text)
        if (parsed == null) {
            Toast.makeText(this, "Das ist kein gültiger Tracker-Link", Toast.LENGTH_LONG).show()
            return
        }
        // Derselbe Link nochmals geöffnet: nichts zu tun.
        val cur = Prefs.link(this)
        // No tracker is stored yet, so the link is set up directly without asking.
        if (cur == null) { connect(text); return }
        // The same tracker id and token count as the same link and change nothing. A different
        // token for the same id still leads to the confirmation dialog.
        if (cur.trackerId == parsed.trackerId && cur.token == parsed.token) {
            Toast.makeText(this, "Dieser Tracker ist schon eingerichtet", Toast.LENGTH_SHORT).show()
            return
        }
        // Anderer Tracker: nur nach ausdrücklicher Bestätigung umschalten.
        val name = Prefs.boatName(this) ?: cur.trackerId
        val running = if (TrackingStatus.running) " Der laufende Tracker wird gestoppt." else ""
        // Confirming stops a running tracker, clears the stored link and connects with the new
        // text; cancelling leaves everything unchanged.
        AlertDialog.Builder(this)
            .setTitle("Anderen Tracker einrichten?")
            .setMessage("Die App ist schon mit \"$name\" verbunden.$running " +
                "Mit dem neuen Link verbinden?")
            .setPositiveButton("Verbinden") { _, _ ->
                if (TrackingStatus.running) startService(
                    Intent(this, TrackingService::class.java)
                        .setAction(TrackingService.ACTION_STOP))
                Prefs.clearLink(this)
                connect(text)
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Runs one tick immediately, which renders and schedules the next tick.
        tick.run()
        if (Prefs.link(this) != null) loadRegatta()     // Klassenliste + Registrierung abrufen
    }

    override fun onPause() {
        // Stops the periodic render; background results still call render when they arrive.
        ui.removeCallbacks(tick)
        super.onPause()
    }

    /**
     * Accepts pasted, scanned or opened text. An event link is routed to openEvent. A tracker link
     * is stored at once, replacing any pending event and clearing the form, and the regatta data
     * and boat name are then fetched in the background.
     */
    private fun connect(raw: String) {
        EventLink.parse(raw)?.let { openEvent(it); return }
        val parsed = TrackerLink.parse(raw)
        if (parsed == null) {
            Toast.makeText(this,
                "Das ist weder ein Tracker-Link (…/t/…?token=…) " +
                    "noch ein Event-Link (…/anmelden.html?k=…)", Toast.LENGTH_LONG).show()
            return
        }
        // Ein händischer Tracker-Link ersetzt alles - laufendes Event abbrechen
        pendingEvent = null
        eventInfo = null
        Prefs.setLink(this, parsed)
        etLink.setText("")
        hideKeyboard()
        regEditing = false
        linkProblem = null
        regOffline = false
        etSail.setText("")
        etHelm.setText("")
        etClassQuery.setText("")
        setClassChoices(null)
        // Bootsnamen gleich beim Einlesen holen
        loadRegatta()
        // The boat name is fetched separately. A failure only shows a hint, because the tracker
        // can start without a name.
        thread {
            val name = Net.fetchBoatName(parsed)
            runOnUiThread {
                if (name != null) Prefs.setBoatName(this, name)
                else Toast.makeText(this,
                    "Server nicht erreichbar oder Link ungültig - der Tracker kann " +
                        "trotzdem gestartet werden", Toast.LENGTH_LONG).show()
                render()
            }
        }
        // Renders at once so the run section appears before the network answers.
        render()
    }

    /** Event-Link geöffnet: ohne bestehende Verbindung direkt einsteigen,
     *  mit bestehender nur nach ausdrücklicher Bestätigung (der laufende
     *  Tracker wird dabei gestoppt). */
    private fun openEvent(ev: EventLink) {
        val cur = Prefs.link(this)
        if (cur == null) { startEvent(ev); return }
        // Prefs.eventKey is only written after a signup that returned a link, so a matching key
        // means this phone already has a tracker for the event.
        if (Prefs.eventKey(this) == ev.key) {
            // dasselbe Event nochmal öffnen: den schon angemeldeten Tracker behalten
            val name = Prefs.boatName(this) ?: cur.trackerId
            Toast.makeText(this, "Für dieses Event ist auf diesem Handy schon " +
                "ein Boot angemeldet ($name). Für ein weiteres Boot: " +
                "„Anderen Link einrichten“ und den Code nochmals scannen.",
                Toast.LENGTH_LONG).show()
            return
        }
        val name = Prefs.boatName(this) ?: cur.trackerId
        val running = if (TrackingStatus.running) " Der laufende Tracker wird gestoppt." else ""
        // Confirming stops a running tracker and clears the stored link before startEvent, so that
        // render's event mode, which needs no stored link, takes effect.
        AlertDialog.Builder(this)
            .setTitle("Für ein Event anmelden?")
            .setMessage("Die App ist schon mit \"$name\" verbunden.$running " +
                "Die Anmeldung legt einen neuen Tracker für dieses Event an.")
            .setPositiveButton("Anmelden") { _, _ ->
                if (TrackingStatus.running) startService(
                    Intent(this, TrackingService::class.java)
                        .setAction(TrackingService.ACTION_STOP))
                Prefs.clearLink(this)
                startEvent(ev)
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    /**
     * Enters signup mode. It stores the event, drops old event data and the class list, and
     * empties every form field and the consent box before loading the event. It does not clear the
     * stored link itself; callers only reach it with no link stored.
     */
    private fun startEvent(ev: EventLink) {
        pendingEvent = ev
        eventInfo = null
        classes = emptyList()
        regEditing = false
        linkProblem = null
        etLink.setText("")
        etSail.setText("")
        etHelm.setText("")
        etEmail.setText("")
        cbConsent.isChecked = false
        etClassQuery.setText("")
        setClassChoices(null)
        tvRegMsg.text = ""
        hideKeyboard()
        loadEvent()
    }

    /** Event-Anmeldung abbrechen - zurück zur Startseite ohne Änderung
     *  (auch eine schon eingerichtete App bleibt unberührt). */
    private fun cancelEvent() {
        pendingEvent = null
        eventInfo = null
        // Emptying classes also resets the spinner to its "nothing loaded" hint entry.
        classes = emptyList()
        setClassChoices(null)
        tvRegMsg.text = ""
        hideKeyboard()
        render()
    }

    /**
     * Fetches the event's details on a background thread and derives the form message from them.
     */
    private fun loadEvent() {
        val ev = pendingEvent ?: return
        // A load already in flight is not duplicated; the later call is simply dropped.
        if (regBusy) return
        regBusy = true
        render()
        thread {
            val r: Result<Net.EventInfo> = try {
                Result.success(Net.fetchEvent(ev))
            } catch (e: Exception) {
                Result.failure(e)
            }
            runOnUiThread {
                regBusy = false
                if (pendingEvent != ev) return@runOnUiThread    // zwischendurch abgebrochen
                r.onSuccess { info ->
                    eventInfo = info
                    classes = info.classes
                    setClassChoices(currentFormClass())
                    // Only the first matching problem is shown, checked in this order: closed,
                    // then no classes, then mail not ready. For example, an open event with
                    // classes, allowNoEmail false and mailReady false shows the "not set up yet"
                    // message.
                    tvRegMsg.text = when {
                        !info.open -> "Die Anmeldung für dieses Event ist geschlossen - " +
                            "bitte bei der Wettfahrtleitung melden."
                        info.classes.isEmpty() -> "Die Wettfahrtleitung hat noch keine " +
                            "Klassen angelegt - bitte dort melden."
                        !info.allowNoEmail && !info.mailReady -> "Die Anmeldung ist noch nicht " +
                            "eingerichtet - bitte bei der Wettfahrtleitung melden."
                        else -> ""
                    }
                }.onFailure { ex ->
                    tvRegMsg.text = (ex as? Net.NetError)?.message ?: "Server nicht erreichbar"
                }
                render()
            }
        }
    }

    /**
     * Sends the event signup after local checks. Each check stops at the first failure and leaves
     * its message in tvRegMsg.
     */
    private fun submitEvent() {
        val ev = pendingEvent ?: return
        val info = eventInfo
        if (info == null) { loadEvent(); return }     // Retry nach Fehlversuch
        if (!info.open) { tvRegMsg.text = "Die Anmeldung für dieses Event ist geschlossen"; return }
        val cls = currentFormClass()
        // validate returns an error text or null. The cls!! further down depends on a null result
        // meaning a class was picked.
        Registration.validate(etSail.text.toString(), cls, classes)?.let {
            tvRegMsg.text = it; return
        }
        // When the event cannot send mail, the email field is hidden and its contents are ignored,
        // so an empty address is sent.
        val email = if (info.mailReady) etEmail.text.toString().trim() else ""
        // Example: mailReady true, allowNoEmail false and an empty field stops here. mailReady
        // false with allowNoEmail false also stops here, because the email is then always empty.
        if (email.isEmpty() && !info.allowNoEmail) {
            tvRegMsg.text = "Für dieses Event ist eine Mail-Adresse nötig"; return
        }
        if (email.isNotEmpty() && !looksLikeEmail(email)) {
            tvRegMsg.text = "Bitte eine gültige Mail-Adresse eingeben (oder das Feld leer lassen)"
            return
        }
        if (!cbConsent.isChecked) {
            tvRegMsg.text = "Bitte der Datenschutzerklärung zustimmen (Häkchen)"
            return
        }
        val reg = Registration.of(etSail.text.toString(), etHelm.text.toString(), cls!!)
        regBusy = true
        tvRegMsg.text = ""
        render()        // Button SOFORT als beschäftigt zeigen und sperren
        thread {
            val r: Result<Net.SignupResult> = try {
                Result.success(Net.signupEvent(ev, reg, email, cbConsent.isChecked))
            } catch (e: Exception) {
                Result.failure(e)
            }
            runOnUiThread {
                regBusy = false
                // A signup cancelled or replaced in the meantime discards this result; regBusy has
                // already been cleared.
                if (pendingEvent != ev) return@runOnUiThread
                r.onSuccess { result ->
                    val parsed = result.link?.let(TrackerLink::parse)
                    if (parsed == null) {
                        // Kein Tracker-Link in der Antwort: er kommt per Mail.
                        pendingEvent = null
                        eventInfo = null
                        hideKeyboard()
                        AlertDialog.Builder(this)
                            .setTitle("Angemeldet")
                            .setMessage("Dein Tracker-Link wurde an " +
                                "${result.email ?: email} geschickt. Öffne die Mail auf " +
                                "diesem Handy und tippe den Link an - dann ist die " +
                                "App eingerichtet.")
                            .setPositiveButton("OK", null).show()
                        return@onSuccess
                    }
                    // The link, event key, registration, cleared skip flag and a boat name are
                    // stored together, which makes render switch to the run section.
                    val summary = reg.summary(classes)
                    pendingEvent = null
                    eventInfo = null
                    Prefs.setLink(this, parsed)
                    Prefs.setEventKey(this, ev.key)
                    Prefs.setRegistration(this, reg, summary)
                    Prefs.setRegistrationSkipped(this, false)
                    // trim drops the trailing space when helm is empty, so sail number 123 with no
                    // helm gives "123".
                    Prefs.setBoatName(this, "${reg.sailNo} ${reg.helm}".trim())
                    hideKeyboard()
                    Toast.makeText(this, "Angemeldet bei \"${info.name}\": $summary" +
                        (result.email?.let { " - der Link ging auch an $it" } ?: ""),
                        Toast.LENGTH_LONG).show()
                }.onFailure { ex ->
                    tvRegMsg.text = (ex as? Net.NetError)?.message
                        ?: "Server nicht erreichbar - Internet prüfen und erneut senden"
                }
                render()
            }
        }
    }

    /** Klassen und eigene Registrierung vom Server holen. */
    private fun loadRegatta() {
        // Without a stored link there is nothing to load.
        val link = Prefs.link(this) ?: return
        if (regBusy) return
        regBusy = true
        render()
        thread {
            val r: Result<Net.RegattaInfo> = try {
                Result.success(Net.fetchRegatta(link))
            } catch (e: Exception) {
                Result.failure(e)
            }
            runOnUiThread {
                regBusy = false
                // Results for a tracker that was replaced while the request ran are dropped, so
                // they cannot overwrite the new tracker's data.
                if (Prefs.link(this)?.trackerId != link.trackerId) return@runOnUiThread
                r.onSuccess { info ->
                    regOffline = false
                    linkProblem = null
                    // Auswahl vor dem Neuaufbau der Liste merken
                    val preserved = currentFormClass()
                    classes = info.classes
                    // The server's entry replaces the stored registration, including null when the
                    // server has none for this tracker.
                    Prefs.setRegistration(this, info.mine, info.mine?.summary(info.classes))
                    // eigener Eintrag hat Vorrang - ausser, man ist gerade im
                    // Änderungs-Formular
                    val mine = info.mine
                    // Worked example: not editing, with class A stored on the server for this
                    // boat, selects A. While editing with class B picked, B stays. Editing with
                    // nothing picked falls back to A.
                    val chosen = if (!regEditing && mine != null) mine.classId
                                 else preserved ?: mine?.classId
                    setClassChoices(chosen)
                    // Fills only empty fields, so text typed before the reload survives.
                    fillForm(info.mine, force = false)
                    tvRegMsg.text = if (info.classes.isEmpty())
                        "Die Wettfahrtleitung hat noch keine Klassen angelegt - " +
                            "bitte dort melden oder ohne Registrierung weiter." else ""
                }.onFailure { ex ->
                    tvRegMsg.text = (ex as? Net.NetError)?.message ?: "Server nicht erreichbar"
                    val err = ex as? Net.NetError
                    // A rejected link wipes the stored registration and shows linkProblem instead
                    // of the form. Any other failure keeps the registration and marks it as
                    // offline in the summary.
                    if (err != null && err.linkRejected) {
                        // abgelehnter Link: gespeicherte Registrierung verwerfen
                        Prefs.setRegistration(this, null, null)
                        linkProblem = err.message
                        regOffline = false
                    } else {
                        // vorübergehendes Problem: gespeicherte Registrierung bleibt
                        regOffline = true
                    }
                }
                render()
            }
        }
    }

    /**
     * Maps the spinner position to a class id through the filtered list. Position 0 gives index -1
     * and therefore null, as does an empty list.
     */
    private fun currentFormClass(): String? {
        val idx = spClass.selectedItemPosition - 1        // Position 0 ist der Hinweis
        return shownClasses.getOrNull(idx)?.id
    }

    /**
     * Rebuilds the spinner from the classes filtered by the search text, with selectedId passed to
     * the filter. The hint entry always occupies position 0, and the filter's total drives the
     * hint text below.
     */
    private fun setClassChoices(selectedId: String?) {
        val (filtered, total) = BoatClass.filter(classes, etClassQuery.text.toString(), selectedId)
        shownClasses = filtered
        val labels = listOf(if (classes.isEmpty()) "Keine Klassen geladen" else "Klasse wählen …") +
            filtered.map { it.label }
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spClass.adapter = adapter
        // Example: selectedId at index 2 of filtered selects spinner position 3. A missing or null
        // id selects position 0, the hint.
        spClass.setSelection(filtered.indexOfFirst { it.id == selectedId }
            .takeIf { it >= 0 }?.plus(1) ?: 0)
        // With an empty search, more than 200 classes show a prompt to type. With a search, the
        // hint reports the match count, or asks for a narrower query above 200 matches.
        tvClassHint.text = when {
            classes.isEmpty() -> ""
            etClassQuery.text.toString().isBlank() ->
                if (total > BoatClass.MAX_SHOWN) "$total Klassen – Namen eintippen zum Suchen" else ""
            total == 0 -> "Keine Klasse gefunden – anders schreiben oder bei der Wettfahrtleitung melden"
            total > BoatClass.MAX_SHOWN -> "$total Treffer – genauer suchen"
            else -> "$total Treffer"
        }
    }

    /** Gespeicherte Werte vorbelegen - ohne eigene Eingaben zu überschreiben (ausser mit force). */
    private fun fillForm(r: Registration?, force: Boolean) {
        // Nothing stored means nothing to prefill.
        if (r == null) return
        if (force || etSail.text.isBlank()) etSail.setText(r.sailNo)
        if (force || etHelm.text.isBlank()) etHelm.setText(r.helm)
        // The class is only set once the list is loaded and actually contains the stored class id;
        // otherwise the spinner keeps its current choice.
        if (classes.isEmpty()) return
        if (classes.none { it.id == r.classId }) return
        // Without force, only a spinner still on the hint entry is changed.
        if (force || spClass.selectedItemPosition == 0) setClassChoices(r.classId)
    }

    private fun saveRegistration() {
        // While an event signup is pending, the same button submits the signup instead.
        if (pendingEvent != null) { submitEvent(); return }
        val link = Prefs.link(this) ?: return
        if (classes.isEmpty()) { loadRegatta(); return }   // Retry nach Fehlversuch
        val cls = currentFormClass()
        Registration.validate(etSail.text.toString(), cls, classes)?.let {
            tvRegMsg.text = it
            return
        }
        val reg = Registration.of(etSail.text.toString(), etHelm.text.toString(), cls!!)
        regBusy = true
        tvRegMsg.text = ""
        render()        // Button SOFORT als beschäftigt zeigen und sperren
        thread {
            // A non-null result is shown as the error message; null counts as success, and only
            // then is the registration stored locally and the edit view left.
            val err = Net.saveRegistration(link, reg)
            runOnUiThread {
                regBusy = false
                if (err != null) {
                    tvRegMsg.text = err
                } else {
                    Prefs.setRegistration(this, reg, reg.summary(classes))
                    // Clearing the skip flag means that if a later loadRegatta finds no server
                    // entry, render shows the form again.
                    Prefs.setRegistrationSkipped(this, false)
                    regEditing = false
                    hideKeyboard()
                    Toast.makeText(this, "Registriert: ${reg.summary(classes)}", Toast.LENGTH_LONG).show()
                }
                render()
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view nothing happens.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * Uses the ML Kit code scanner limited to QR codes. A scanned value goes through connect like
     * pasted text, and a missing raw value is passed on as an empty string.
     */
    private fun scan() {
        try {
            val options = GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build()
            GmsBarcodeScanning.getClient(this, options).startScan()
                .addOnSuccessListener { connect(it.rawValue ?: "") }
                .addOnFailureListener {
                    Toast.makeText(this, "QR-Scanner nicht verfügbar - bitte den Link einfügen", Toast.LENGTH_LONG).show()
                }
        } catch (e: Exception) {
            // A synchronous exception while creating the scanner and a failed scan both show the
            // same fallback hint.
            Toast.makeText(this, "QR-Scanner nicht verfügbar - bitte den Link einfügen", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Acts as stop when the service reports running. Otherwise it collects missing permissions and
     * starts the tracker only when none are missing.
     */
    private fun toggle() {
        if (TrackingStatus.running) {
            startService(Intent(this, TrackingService::class.java).setAction(TrackingService.ACTION_STOP))
            return
        }
        val needed = ArrayList<String>()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.ACCESS_FINE_LOCATION
        }
        // Notification permission exists only from API 33 on, so older versions never request it.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            needed += Manifest.permission.POST_NOTIFICATIONS
        }
        if (needed.isNotEmpty()) {
            // The request code is not checked in the result callback; any result leads to the same
            // permission re-check.
            requestPermissions(needed.toTypedArray(), 1)
            return
        }
        startTracker()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only fine location decides here, so a denied notification permission still starts the
        // tracker.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startTracker()
        } else {
            Toast.makeText(this,
                "Ohne Standort-Berechtigung kann der Tracker nicht senden " +
                    "(Einstellungen, App, Berechtigungen)", Toast.LENGTH_LONG).show()
        }
    }

    private fun startTracker() {
        // Starts the service in the foreground with the START action, then offers the battery
        // setting.
        ContextCompat.startForegroundService(this,
            Intent(this, TrackingService::class.java).setAction(TrackingService.ACTION_START))
        askBatteryOptimization()
    }

    /** Einmalig anbieten, die Akku-Optimierung für die App auszuschalten,
     *  solange sie noch aktiv ist. */
    private fun askBatteryOptimization() {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // The hint flag is set before the dialog shows, so the dialog appears at most once, even
        // if it is dismissed.
        if (!pm.isIgnoringBatteryOptimizations(packageName) && !Prefs.batteryHintShown(this)) {
            Prefs.setBatteryHintShown(this)
            AlertDialog.Builder(this)
                .setTitle("Im Hintergrund weiterlaufen")
                .setMessage("Damit der Tracker auch bei ausgeschaltetem Bildschirm sendet, sollte " +
                    "die Akku-Optimierung für diese App ausgeschaltet sein. Im nächsten Fenster " +
                    "die App \"Regatta-Tracker\" wählen und \"Nicht optimieren\" einstellen.")
                .setPositiveButton("Einstellungen öffnen") { _, _ ->
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
                .setNegativeButton("Später", null)
                .show()
        }
    }

    /**
     * Derives all visibility, labels and status text from Prefs, TrackingStatus and the fields
     * above. It starts no network work, so it can run after every change and once per second.
     */
    private fun render() {
        val link = Prefs.link(this)
        val configured = link != null
        val reg = Prefs.registration(this)
        // Event mode requires that no link is stored. Once a signup stores a link, the event view
        // ends even if pendingEvent were still set.
        val eventMode = pendingEvent != null && !configured
        // Registrierung zeigen: bei Event-Anmeldung, in der Änderungs-Ansicht
        // oder wenn noch nichts registriert oder übersprungen wurde - nicht
        // bei einem abgelehnten Link
        val regVisible = eventMode || (configured &&
            (linkProblem == null && (regEditing ||
            (reg == null && !Prefs.registrationSkipped(this)))))

        // The sections are exclusive: setup appears with neither link nor event, registration when
        // regVisible is true, and the run section otherwise, which also needs a stored link.
        setupGroup.visibility = if (!configured && !eventMode) View.VISIBLE else View.GONE
        regGroup.visibility = if (regVisible) View.VISIBLE else View.GONE
        runGroup.visibility = if (configured && !regVisible) View.VISIBLE else View.GONE
        btnRegSave.isEnabled = !regBusy

        val info = eventInfo
        if (eventMode) {
            tvRegTitle.text = if (info != null) "Anmeldung: ${info.name}" else "Event wird geladen …"
            tvRegIntro.text = "Boot für dieses Event anmelden. Danach ist der Tracker " +
                "eingerichtet – vor dem Start nur noch START drücken." +
                (if (info != null && info.mailReady) {
                    if (info.allowNoEmail) " Mit Mail-Adresse kommt der Link zusätzlich " +
                        "per Mail (und Infos der Wettfahrtleitung erreichen dich)."
                    else " Für dieses Event ist eine Mail-Adresse nötig; der Tracker-Link kommt per Mail."
                } else "")
            etEmail.visibility = if (info != null && info.mailReady) View.VISIBLE else View.GONE
            // The field is labelled optional unless the loaded event forbids signing up without
            // mail.
            etEmail.hint = if (info != null && !info.allowNoEmail) "Mail-Adresse" else "Mail-Adresse (freiwillig)"
            cbConsent.visibility = View.VISIBLE
            tvPrivacy.visibility = View.VISIBLE
        } else {
            tvRegTitle.text = "Schritt 2 von 2: Boot registrieren"
            tvRegIntro.text = "Nur registrierte Boote kommen in die Wertung. " +
                "Die Angaben lassen sich später ändern."
            etEmail.visibility = View.GONE
            cbConsent.visibility = View.GONE
            tvPrivacy.visibility = View.GONE
        }
        // Label priority: busy comes first, then the event cases, then an empty class list turns
        // the button into a reload, matching the retry in saveRegistration.
        btnRegSave.text = when {
            regBusy -> "Bitte warten …"
            eventMode && info == null -> "Event laden"
            eventMode -> "Anmelden"
            classes.isEmpty() -> "Klassen laden"
            reg != null -> "Änderung speichern"
            else -> "Registrieren"
        }
        // Skip is offered only outside event mode and without a registration; otherwise the same
        // button cancels the signup or the edit.
        btnRegSkip.text = if (reg == null && !eventMode) "Ohne Registrierung weiter (nur Live-Karte, keine Wertung)"
                          else "Abbrechen"

        btnRegEdit.visibility = if (linkProblem != null) View.GONE else View.VISIBLE
        // The status line shows the link problem first, then the registration, and otherwise the
        // unregistered warning.
        if (linkProblem != null) {
            tvReg.text = "⚠ $linkProblem"
            tvReg.setTextColor(0xFFC62828.toInt())
        } else if (reg != null) {
            // Falls back to the sail number when no summary was stored.
            val summary = Prefs.registrationSummary(this) ?: reg.sailNo
            val offline = if (regOffline) " (Stand ohne Netz)" else ""
            tvReg.text = "✓ Registriert: $summary$offline"
            tvReg.setTextColor(0xFF2E7D32.toInt())
            btnRegEdit.text = "Registrierung ändern"
        } else {
            tvReg.text = "Nicht registriert – dieses Boot kommt nicht in die Wertung"
            tvReg.setTextColor(0xFFC62828.toInt())
            btnRegEdit.text = "Jetzt registrieren"
        }

        tvBoat.text = when {
            !configured -> "Noch nicht eingerichtet"
            Prefs.boatName(this) != null -> "Boot: ${Prefs.boatName(this)}"
            else -> "Tracker ${link?.trackerId}"
        }

        val s = TrackingStatus
        // When the service does not report running, it still counts as running if Prefs says so
        // and a fix has been recorded, so the button shows STOPP in that case too.
        val running = s.running || (Prefs.running(this) && s.lastFixLocal > 0)
        btnToggle.text = if (running) "STOPP" else "START"

        // Queue + Menschliches Statusbild
        val now = System.currentTimeMillis()
        // The live queue size comes from the service while it runs; otherwise the queue file is
        // read from disk.
        val queued = if (s.running) s.queueSize
                     else PositionQueue(File(filesDir, Prefs.QUEUE_FILE)).size()
        val lines = ArrayList<String>()
        lines.add(if (running) "● Läuft" else "○ Gestoppt")
        if (running) {
            lines.add("GPS: " + when {
                s.gpsOff -> "ausgeschaltet - bitte Standort einschalten"
                // GPS counts as searching when there has never been a fix or the last one is older
                // than 10 seconds; an accuracy below zero is shown as unknown.
                s.lastFixLocal == 0L || now - s.lastFixLocal > 10_000 -> "suche Satelliten …"
                else -> "Genauigkeit " + if (s.accuracyM >= 0) "${s.accuracyM.toInt()} m" else "?"
            })
        }
        lines.add("Zuletzt gesendet: " + ago(now, s.lastSentLocal))
        lines.add("Wartende Positionen: $queued")
        tvStatus.text = lines.joinToString("\n")
        tvMessage.text = s.message
    }

    /**
     * Whole seconds since localMs: now 65500 and localMs 60000 give "vor 5 s". Zero or negative
     * means nothing was sent yet and shows a dash.
     */
    private fun ago(now: Long, localMs: Long): String =
        if (localMs <= 0) "–" else "vor ${(now - localMs) / 1000} s"
}
