/*
 * Calls Net directly against a TrackerServer, checking how refused replies become NetError or
 * display texts and how a stopped server shows up.
 */
package ch.daltetor.tracker.app

import ch.daltetor.tracker.EventLink
import ch.daltetor.tracker.Registration
import ch.daltetor.tracker.TrackerLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import trackerserver.TrackerServer
import java.io.IOException

/** Net's refusals and error paths, against the tracker-server stand-in. */
class NetTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own started server.
     */
    private val server = TrackerServer.load().apply { start() }
    private fun tracker(token: String = "geheim1") = TrackerLink.parse("${server.base}/t/boot1?token=$token")!!

    @After fun tearDown() = server.stop()

    /**
     * The AssertionError for nothing thrown is an Error, so the catch lets it pass; an exception
     * of another type is rethrown.
     */
    private inline fun <reified T : Exception> thrown(block: () -> Unit): T =
        try { block(); throw AssertionError("nothing thrown") } catch (e: Exception) { e as? T ?: throw e }

    @Test fun refusalsAndNoNetwork() {
        val rejected = thrown<Net.NetError> { Net.fetchRegatta(tracker("falsch")) }
        assertEquals("Token ungültig - bitte den Link neu einlesen", rejected.message)
        assertTrue(rejected.linkRejected)
        // An unknown tracker id also counts as a rejected link.
        assertTrue(thrown<Net.NetError> { Net.fetchRegatta(TrackerLink(server.base, "boot9", "x")) }.linkRejected)
        assertNull(Net.fetchBoatName(tracker("falsch")))
        // The server's error field is passed through as the display text.
        assertEquals("Diese Klasse gibt es an dieser Regatta nicht",
            Net.saveRegistration(tracker(), Registration("SUI 1", "", "drachen")))
        assertNull(Net.fetchRegatta(tracker()).mine)
        assertEquals("Event unbekannt - bitte den Link prüfen",
            thrown<Net.NetError> { Net.fetchEvent(EventLink(server.base, "unbekannt")) }.message)

        // With the server gone, fetchRegatta lets the IOException through, while saveRegistration
        // turns it into its offline text.
        server.stop()
        thrown<IOException> { Net.fetchRegatta(tracker()) }
        assertEquals("Server nicht erreichbar - Internet prüfen und erneut senden",
            Net.saveRegistration(tracker(), Registration("SUI 1", "", "j70")))
    }
}
