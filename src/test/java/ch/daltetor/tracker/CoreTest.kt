/*
 * Checks the core classes without Android: Uploader against Poster lambdas that give fixed replies
 * or throw IOException, PositionQueue on temporary files, and the parsers and formatters of stop
 * orders, registrations, links, fixes and boat classes. queue(n) gives each case its own file
 * holding fix(0) to fix(n-1).
 */
package ch.daltetor.tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.IOException

/** The rules the jobs rest on: sending, the queue on disk, stop orders, registration, parsers. */
class CoreTest {
    @get:Rule val tmp = TemporaryFolder()

    private val link = TrackerLink("https://t.example", "boot1", "geheim")
    /**
     * Times step 1000 ms from MIN_TS and latitudes 0.001 degrees from 47.0, so every fix(i) is
     * distinct and passes the queue's validity check.
     */
    private fun fix(i: Int) = Fix(Fix.MIN_TS + i * 1000L, 47.0 + i / 1000.0, 8.3)
    private fun queue(n: Int) = PositionQueue(tmp.newFile()).apply { repeat(n) { add(fix(it)) } }

    @Test fun uploaderKeepsOrDropsTheBatchByReply() {
        // Each call makes a fresh three-fix queue and a Poster that answers every post with the
        // given code, then returns the result and how many fixes are left.
        fun flush(code: Int): Pair<FlushResult, Int> {
            val q = queue(3)
            val result = Uploader(q, { _, _, _ -> Poster.Reply(code, "") }, link, batchSize = 2).flushOnce()
            return result to q.size()
        }
        // With batchSize 2, a 200 sends fix(0) and fix(1) and leaves 1; 401 and 404 reject and
        // keep all 3; 422 leaves 1, so that batch is dropped; 429 and 503 keep all 3 for a retry.
        assertEquals(FlushResult.Sent(2) to 1, flush(200))
        assertEquals(FlushResult.Rejected("Token ungueltig - bitte den Link neu einlesen") to 3, flush(401))
        assertEquals(FlushResult.Rejected("Tracker unbekannt - bitte den Link neu einlesen") to 3, flush(404))
        assertEquals(1, flush(422).second)
        assertEquals(FlushResult.Retry("Server antwortet mit 429") to 3, flush(429))
        assertEquals(FlushResult.Retry("Server antwortet mit 503") to 3, flush(503))

        val q = queue(3)
        // A Poster that throws means no network: the batch stays queued and checkIn returns false.
        val offline = Uploader(q, { _, _, _ -> throw IOException() }, link)
        assertEquals(FlushResult.Retry("keine Verbindung"), offline.flushOnce())
        assertEquals(3, q.size())
        assertFalse(offline.checkIn())
    }

    @Test fun uploaderTakesStopOrderAndFlushAllStopsAtFirstNonSent() {
        val bodies = ArrayList<String>()
        var replies = listOf(200, 200, 500).iterator()
        val stop = """{"stop":{"reason":"Abbruch.","issuedAt":5}}"""
        val q = queue(5)
        val up = Uploader(q, { url, token, body ->
            assertEquals(link.positionsUrl to "geheim", url to token)
            bodies += body
            Poster.Reply(replies.next(), stop)
        }, link, batchSize = 2)
        // Five fixes in batches of 2: two 200 replies send 4 and leave 1, then the 500 ends
        // flushAll, which pairs the sent count with the first result that is not Sent.
        assertEquals(4 to FlushResult.Retry("Server antwortet mit 500"), up.flushAll())
        assertEquals(1, q.size())
        assertEquals(Fix.batchJson(listOf(fix(0), fix(1))), bodies[0])
        assertEquals(StopOrder("Abbruch.", 5), up.stopOrder)

        // With the queue emptied by hand, flushAll returns 0 and Empty, yet checkIn still posts an
        // empty positions array and succeeds.
        q.drop(1)
        replies = listOf(200).iterator()
        assertEquals(0 to FlushResult.Empty, up.flushAll())
        assertTrue(up.checkIn())
        assertEquals("""{"positions":[]}""", bodies.last())
    }

    @Test fun positionQueueKeepsItsFixesOnDisk() {
        val file = tmp.newFile()
        val q = PositionQueue(file)
        assertTrue(q.add(fix(0)) && q.add(fix(1)) && q.add(fix(2)))
        assertFalse(q.add(Fix(Fix.MIN_TS - 1, 47.0, 8.3)))
        assertFalse(q.add(Fix(Fix.MIN_TS, 0.0, 0.0)))
        assertEquals(listOf(fix(0), fix(1)), q.peek(2))
        assertEquals(3, q.size())

        // drop rewrites the file, so a queue loaded from it again holds only fix(2); drop(5) on
        // one fix is clamped by minOf and leaves the file empty.
        q.drop(2)
        val again = PositionQueue(file)
        assertEquals(listOf(fix(2)), again.peek(5))
        again.drop(5)
        assertEquals(0, PositionQueue(file).size())
    }

    @Test fun stopOrderCountsOnlyAfterTheStart() {
        val order = StopOrder.parse("""{"received":3,"stop":{"reason":"Wettfahrt abgebrochen.","issuedAt":2000}}""")!!
        assertEquals("Wettfahrt abgebrochen.", order.reason)
        // The order must be strictly later: issuedAt 2000 stops a run started at 1999 but not one
        // started at 2000.
        assertTrue(order.shouldStop(1999))
        assertFalse(order.shouldStop(2000))
        assertNull(StopOrder.parse("""{"received":3}"""))
        // JSONObject of an empty string throws JSONException, which parse turns into null.
        assertNull(StopOrder.parse(""))
    }

    @Test fun registrationValidateAndSummary() {
        val classes = listOf(BoatClass("ilca7", "ILCA 7", 105.0), BoatClass("opti", "Optimist", null))
        assertEquals("Bitte die Segelnummer eingeben", Registration.validate("  ", "ilca7", classes))
        assertEquals("Bitte die Klasse wählen", Registration.validate("SUI 1", null, classes))
        assertEquals("Bitte die Klasse wählen", Registration.validate("SUI 1", "j70", classes))
        assertNull(Registration.validate("SUI 1", "opti", classes))
        // of trims every field, so a one-space helm becomes empty and summary leaves it out;
        // yardstick 105.0 shows as YS 105.
        val reg = Registration.of(" SUI 1 ", " ", "ilca7")
        assertEquals(Registration("SUI 1", "", "ilca7"), reg)
        assertEquals("SUI 1 · ILCA 7 (YS 105)", reg.summary(classes))
        assertEquals(
            """{"sailNo":"SUI 1","helm":"A \"B\"","classId":"ilca7","email":"a@b.ch","consent":true}""",
            signupJson(Registration("SUI 1", "A \"B\"", "ilca7"), " a@b.ch ", true))
    }

    @Test fun linkParsers() {
        // The link is found inside other text, the scheme comes out lowercase, other parameters
        // and the fragment are ignored, and the plus in the token is decoded to a space.
        assertEquals(TrackerLink("https://srv.example:8443", "boot_1", "a b"),
            TrackerLink.parse("Link: HTTPS://srv.example:8443/t/boot_1/?x=1&token=a+b#karte"))
        assertNull(TrackerLink.parse("https://srv.example/t/boot1"))
        assertNull(TrackerLink.parse("https://srv.example/t/boot1?token="))
        assertNull(TrackerLink.parse("https://srv.example/t/a.b?token=x"))
        assertEquals(EventLink("http://srv.example", "herbst2026"),
            EventLink.parse("http://srv.example/anmelden.html?k=herbst2026"))
        assertEquals("herbst2026", EventLink.parse("https://srv.example/anmelden/?k=herbst2026")?.key)
        assertNull(EventLink.parse("https://srv.example/anmelden?k=kurz"))
        // The pair with an empty name is skipped, UTF-8 escapes are decoded and the first k wins;
        // a bad escape in that first k gives null, not the later k=2.
        assertEquals("ü", queryParam("=x&k=%C3%BC&k=2", "k"))
        assertNull(queryParam("k=%zz&k=2", "k"))
        assertTrue(looksLikeEmail(" a@b.ch ") && !looksLikeEmail("a@b") && !looksLikeEmail("a b@c.ch"))
    }

    @Test fun fixLinesAndJson() {
        val f = Fix(Fix.MIN_TS, 47.1234567, 8.1234567, accuracy = 5.0, battery = 0.57)
        // Seven fields: time, lat, lon, accuracy, two empty ones for absent values, and battery at
        // three decimals; the line reads back to an equal Fix.
        assertEquals("1577836800000,47.1234567,8.1234567,5.0,,,0.570", f.toLine())
        assertEquals(f, Fix.fromLine(f.toLine()))
        assertNull(Fix.fromLine("1577836800000,47.1,8.1,,,"))
        assertNull(Fix.fromLine("1577836800000,95.0,8.1,,,,"))
        assertEquals("""{"lat":47.1234567,"lon":8.1234567,"ts":1577836800000,"accuracy":5.0,"battery":0.570}""", f.toJson())
    }

    @Test fun boatClassFilterAndLabel() {
        val classes = (1..250).map { BoatClass("c$it", "Klasse $it", null) } + BoatClass("j70", "J/70", 98.5)
        assertEquals("J/70 (YS 98.5)", classes.last().label)
        assertEquals("Laser (YS 105)", BoatClass("l", "Laser", 105.0).label)
        val (shown, total) = BoatClass.filter(classes, "j 70", null)
        assertEquals(listOf(classes.last()) to 1, shown to total)
        // Empty query with "j70" selected: all 251 are counted, the list is cut to MAX_SHOWN plus
        // the selection, and the selection comes first although it is last in the input.
        val (capped, all) = BoatClass.filter(classes, "", "j70")
        assertEquals(251, all)
        assertEquals(BoatClass.MAX_SHOWN + 1, capped.size)
        assertEquals("j70", capped.first().id)
    }
}
