/*
 * Checks rules below the UI. KiaEv's frame parsing runs through a fake socket, EvEstimator's
 * arithmetic and levels are tested directly, the journal's cap and reload are checked, and the
 * shipper must keep lines until Loki accepts them. readWith connects a real ObdConnection to a
 * Robolectric shadow socket that answers inline, so each case only needs the reply text.
 */
package uk.cysanix.rangewatch

import android.bluetooth.BluetoothAdapter
import com.sun.net.httpserver.HttpServer
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.cysanix.rangewatch.log.Journal
import uk.cysanix.rangewatch.net.LokiShipper
import uk.cysanix.rangewatch.obd.KiaEv
import uk.cysanix.rangewatch.obd.ObdConnection
import uk.cysanix.rangewatch.stubs.LokiStandIn
import uk.cysanix.rangewatch.trip.EvEstimator
import uk.cysanix.rangewatch.trip.Level
import uk.cysanix.rangewatch.trip.Reading

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /** Reads through [KiaEv] from a dongle that answers AT commands with OK and the request with [reply]. */
    private fun <T> readWith(reply: String, read: suspend (ObdConnection) -> KiaEv.Reading<T>): T? {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(ObdConnection.SPP_UUID))
        // The piped stream only satisfies the type. Writes are collected here, and each flush
        // answers the collected command with OK for AT commands or reply otherwise, then the
        // prompt.
        socket.setOutputStream(object : PipedOutputStream(PipedInputStream()) {
            val cmd = StringBuilder()
            override fun write(b: ByteArray, off: Int, len: Int) { cmd.append(String(b, off, len)) }
            override fun flush() {
                socket.inputStreamFeeder.write(((if (cmd.startsWith("AT")) "OK" else reply) + "\r\r>").toByteArray())
                cmd.clear()
            }
        })
        val conn = ObdConnection()
        return runBlocking { conn.connect(device); read(conn).value }
    }

    @Test fun kiaEvReadsSingleAndMultiFrameRepliesAndNothingFromShortOnes() {
        // PID 0D's byte 0x64 is 100 km/h, which is 62.1 mph.
        assertEquals(62.1, readWith("7E8 03 41 0D 64") { KiaEv.readSpeedMph(it) })
        // The eighth data byte across the first and consecutive frames is 0xA0 = 160. That is
        // twice 80.0, the same scale Elm327StandIn uses when it writes soc × 2.
        assertEquals(80.0, readWith("7EC 10 3E 62 01 01 FF F7 E7\r7EC 21 FF A0 00 00 00 00 00") { KiaEv.readSocPercent(it) })
        // Sixteen data bytes span one first frame and two consecutive frames. Bytes 12 to 14 are
        // 01 E2 40, and 0x01E240 = 123 456, the same place Elm327StandIn writes the odometer. The
        // 0xAA padding is ignored.
        assertEquals(123456.0, readWith("7CE101062B002000000\r7CE2100000000000001\r7CE22E240AAAAAAAAAA") { KiaEv.readOdometer(it) })
        // A single frame ends at its length, before the SoC byte.
        assertNull(readWith("7EC0662010100112233") { KiaEv.readSocPercent(it) })
        // The last consecutive frame lost: no partial odometer.
        assertNull(readWith("7CE101062B002000000\r7CE2100000000000001") { KiaEv.readOdometer(it) })
        assertNull(readWith("NO DATA") { KiaEv.readSocPercent(it) })
    }

    @Test fun estimatorGivesNoRatioWithoutABaselineOrEnoughDriving() {
        // Without a current reading there is no estimate at all. Without a baseline there is an
        // estimate but no ratio, and a zero-mile trip leaves nothing to go.
        assertNull(EvEstimator.compute(Reading(1000.0, 80.0), null))
        val noBaseline = EvEstimator.compute(null, Reading(1000.0, 80.0), tripDistanceMiles = 0.0)!!
        assertEquals(0.0, noBaseline.milesToGo)
        assertNull(noBaseline.milesPerPercent)
        // Half a mile is too little to rate, whatever SoC it used, so nothing is projected and the
        // level is NEUTRAL. 50 − 0.5 leaves 49.5 mi to go.
        val barelyMoved = EvEstimator.compute(Reading(1000.0, 80.0), Reading(1000.5, 70.0), 50.0)!!
        assertNull(barelyMoved.milesPerPercent)
        assertNull(barelyMoved.projectedArrivalSoc)
        assertEquals(49.5, barelyMoved.milesToGo)
        assertEquals(Level.NEUTRAL, barelyMoved.level)
    }

    @Test fun estimatorRatesTheDriveAndArrivesGreenAtTheMargin() {
        // 30 mi on 10% is 3.0 mi/%, and 3.0 × 70 = 210 mi of range. The 180 mi still to go use
        // 60%, so the car arrives at 10%, which still counts as GREEN.
        val e = EvEstimator.compute(Reading(1000.0, 80.0), Reading(1030.0, 70.0), 210.0)!!
        assertEquals(3.0, e.milesPerPercent)
        assertEquals(4.69, e.milesPerKwh)
        assertEquals(210.0, e.realRangeMiles)
        assertEquals(10.0, e.projectedArrivalSoc)
        assertEquals(Level.GREEN, e.level)
    }

    @Test fun journalReloadsItsFileAndKeepsTheNewestEntries() {
        val dir = Files.createTempDirectory("journal").toFile()
        freshJournal()
        Journal.init(dir)
        // Five entries over the cap, so the oldest five (e0 to e4) are dropped, and reloading the
        // file gives the same 20 000.
        repeat(20_005) { Journal.i("e$it") }
        assertEquals(20_000, Journal.size())
        freshJournal()
        Journal.init(dir)
        assertEquals(20_000, Journal.size())
        assertEquals(listOf("[INFO] e5", "[INFO] e20004"), Journal.snapshot().let { listOf(it.first().second, it.last().second) })
    }

    @Test fun shipperDropsLinesOnlyOnceLokiTakesThem() {
        freshJournal()
        // One line holding a quote, a backslash, a newline, a tab, a carriage return and an escape
        // character.
        Journal.i("said \"hi\" from C:\\car\nthen\tleft\r\u001b")
        // Nothing listens on the Loki port yet, so the line stays buffered and the message says
        // so.
        val down = runBlocking { LokiShipper.shipOnce() }
        assertTrue(down.message, !down.ok && down.message.startsWith("buffering (1) — "))
        val busy = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.LOKI_URL).port), 0).apply {
            // A server on the Loki port answers 500 with the body busy. The result carries both,
            // and the line is kept.
            createContext("/") { it.sendResponseHeaders(500, 4); it.responseBody.write("busy".toByteArray()); it.close() }
            start()
        }
        val refused = runBlocking { LokiShipper.shipOnce() }
        busy.stop(0)
        assertEquals(LokiShipper.Result(false, 0, "Loki HTTP 500 busy"), refused)
        assertEquals(1, Journal.size())
        LokiStandIn().use { loki ->
            assertEquals(LokiShipper.Result(true, 1, "shipped 1"), runBlocking { LokiShipper.shipOnce() })
            // LokiStandIn refuses raw control characters, so the escape character arriving intact
            // shows the push escaped it. The tab arrives as a space and the carriage return is
            // dropped.
            assertEquals("[INFO] said \"hi\" from C:\\car\nthen left\u001b", loki.lines.single().text)
        }
        // The journal is empty only after Loki has taken the line.
        assertEquals(0, Journal.size())
    }
}
