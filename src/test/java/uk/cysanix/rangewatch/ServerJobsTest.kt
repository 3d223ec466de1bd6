/*
 * Tests the app's traffic with CaptureReceiverStandIn and LokiStandIn, which listen on the ports
 * set in BuildConfig. A test decides whether a server is up by starting one or not. The journal
 * test checks the file written in filesDir and its reload on the next start.
 */
package uk.cysanix.rangewatch

import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.cysanix.rangewatch.log.Journal
import uk.cysanix.rangewatch.net.CaptureUploader
import uk.cysanix.rangewatch.stubs.CaptureReceiverStandIn
import uk.cysanix.rangewatch.stubs.LokiStandIn

class ServerJobsTest : AppTest() {

    @Test fun probeUploadsTheCaptureToTheReceiver() {
        val receiver = up(CaptureReceiverStandIn())
        assertTrue(runBlocking { CaptureUploader.reachable() })
        start()
        connect()
        tap("Show")
        tap("Probe body CAN IDs")
        waitFor("Uploaded ✓ saved eniro")
        waitFor("── capture ──\n> ATSH7A0")
        val capture = receiver.captures.getValue("eniro")
        // The 7C6 block carries the odometer's first frame from Elm327StandIn, while 7A0 gets NO
        // DATA.
        assertTrue(capture, "> ATSH7C6\nOK\n> 22B002\n7CE101062B002" in capture && "> ATSH7A0\nOK\n> 22B002\nNO DATA" in capture)
    }

    @Test fun uploadFailsWithTheReceiverDownOrAnotherToken() {
        assertFalse(runBlocking { CaptureUploader.reachable() })
        start()
        connect()
        tap("Show")
        tap("Probe body CAN IDs")
        waitFor("Upload failed: ")
        // With a receiver up but expecting another token, the upload is refused with 401 and
        // nothing is stored.
        val receiver = up(CaptureReceiverStandIn(token = "another"))
        tap("Probe body CAN IDs")
        waitFor("Upload failed (HTTP 401)")
        assertTrue(receiver.captures.isEmpty())
    }

    @Test fun journalIsWrittenToTheFilesDirAndReloadedOnTheNextStart() {
        start().close()
        assertTrue(File(app.filesDir, "journal.log").readText().contains("\t[INFO] app start v0.8"))
        freshJournal()
        start()
        // One entry is the earlier start, reloaded from the file, and the other is this start.
        assertEquals(2, Journal.snapshot().count { "app start v0.8" in it.second })
    }

    @Test fun logsShipToLokiAndStayBufferedWhileItIsDown() {
        val vm = start().vm()
        waitFor("buffering (1) — ")
        val loki = up(LokiStandIn())
        // One-second steps let the app's scheduled shipping run. The buffered app-start line is
        // among what arrives.
        waitFor("buffered: 0 · shipped", Duration.ofSeconds(1))
        assertTrue(loki.lines.any { it.labels["app"] == "rangewatch" && it.text == "[INFO] app start v0.8 (storedMpp=null unit=MI)" })
        Journal.i("now")
        // This ships without waiting for the schedule, since no app time passes in the wait below.
        vm.shipLogsNow()
        waitUntil { loki.lines.any { it.text == "[INFO] now" } }
    }
}
