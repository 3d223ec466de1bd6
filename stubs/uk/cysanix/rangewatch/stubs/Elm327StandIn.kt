/*
 * A background thread reads commands from the app's socket up to each '\r' and answers from the
 * car fields. When the app closes the socket, the thread resets the device shadows and takes a
 * fresh one.
 */
package uk.cysanix.rangewatch.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.Closeable
import java.io.IOException
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import uk.cysanix.rangewatch.obd.ObdConnection
import kotlin.math.roundToInt

/**
 * Stand-in for a device: the ELM327 Bluetooth dongle and the car behind it. It pairs the dongle
 * through Robolectric's Bluetooth shadows and answers on the RFCOMM socket's streams as the adapter
 * does with the app's settings (echo off, headers on, spaces off), every reply ending in the '>'
 * prompt. Replies are ISO-TP frames encoded from the car's state, which the run sets and changes.
 */
class Elm327StandIn(
    val name: String = "OBDII VP11",
    val address: String = "00:1D:A5:68:98:8B",
) : Closeable {
    /** The car's state of charge; null while the battery module doesn't answer. */
    @Volatile var socPercent: Double? = 80.0
    @Volatile var odometer = 24_680
    @Volatile var speedKmh = 0
    /** While unplugged the link is broken: every write to the dongle fails. */
    @Volatile var unplugged = false

    val device: BluetoothDevice

    @Volatile private var running = true
    private var header = "7DF"
    private val thread: Thread

    init {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // One long-lived thread writes every reply: a pipe fails once its last writer has died.
        thread = Thread(::serve, "elm327-stand-in").apply { isDaemon = true; start() }
    }

    /** Drives [miles] on [socUsed] percent of charge. */
    fun drive(miles: Int, socUsed: Double) {
        odometer += miles; socPercent = socPercent?.minus(socUsed)
    }

    override fun close() {
        running = false; thread.join(2000)
    }

    private fun serve() {
        var socket: BluetoothSocket? = null
        val line = StringBuilder()
        while (running) {
            try {
                val s = socket ?: device.createRfcommSocketToServiceRecord(ObdConnection.SPP_UUID).also {
                    socket = it; line.clear(); header = "7DF"
                }
                if (ReflectionHelpers.getField<Any>(shadowOf(s), "state").toString() == "CLOSED") {
                    // The app closed the link: its next connect gets a fresh socket.
                    ShadowBluetoothDevice.reset(); socket = null; continue
                }
                val sink = shadowOf(s).outputStreamSink
                if (unplugged) { sink.close(); Thread.sleep(5); continue }
                if (!s.isConnected || sink.available() <= 0) { Thread.sleep(5); continue }
                val c = sink.read().toChar()
                if (c != '\r') { line.append(c); continue }
                val reply = answer(line.toString().uppercase().replace(" ", ""))
                line.clear()
                shadowOf(s).inputStreamFeeder.apply { write("$reply\r\r>".toByteArray()); flush() }
            } catch (e: IOException) {
                Thread.sleep(5)
            }
        }
    }

    private fun answer(cmd: String): String = when {
        cmd == "ATZ" -> "\r\rELM327 v1.5"
        cmd.startsWith("ATSH") -> { header = cmd.removePrefix("ATSH"); "OK" }
        // Every AT command other than ATZ and ATSH gets OK, and replies keep one fixed format. A
        // real ELM327 answers some AT commands with data, such as ATI with its version and ATRV
        // with a voltage, and formats replies by the echo, header and space settings.
        cmd.startsWith("AT") -> "OK"
        // Only the engine ECU answers mode 01: the functional header 7DF or its own 7E0.
        cmd == "010D" && header in listOf("7DF", "7E0") -> frames("7E8", listOf(0x41, 0x0D, speedKmh))
        cmd == "220101" && header == "7E4" -> socPercent?.let { soc ->
            frames("7EC", listOf(0x62, 0x01, 0x01) + List(59) { i -> if (i == 4) (soc * 2).roundToInt() else 0x10 + i })
        } ?: "NO DATA"
        cmd == "22B002" && header == "7C6" ->
            frames("7CE", listOf(0x62, 0xB0, 0x02) + List(13) { i ->
                when (i) { 9 -> odometer shr 16; 10 -> (odometer shr 8) and 0xFF; 11 -> odometer and 0xFF; else -> 0 }
            })
        else -> "NO DATA"
    }

    /** ISO-TP: a single frame, or a first frame and its consecutive frames padded to 8 bytes. */
    private fun frames(id: String, data: List<Int>): String {
        fun hex(bytes: List<Int>) = bytes.joinToString("") { "%02X".format(it) }
        if (data.size <= 7) return id + hex(listOf(data.size) + data)
        val out = mutableListOf(id + "%X%03X".format(1, data.size) + hex(data.take(6)))
        data.drop(6).chunked(7).forEachIndexed { i, chunk ->
            out += id + "2%X".format((i + 1) % 16) + hex(chunk + List(7 - chunk.size) { 0xAA })
        }
        return out.joinToString("\r")
    }
}
