package uk.cysanix.rangewatch.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A thin serial-ish command layer over a Bluetooth RFCOMM socket to the ELM327.
 * Writes commands terminated with CR ("\r") and reads until the ELM327 prompt ('>').
 */
class ObdConnection {
    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null

    /**
     * This is false before connect() and after close().
     */
    val isConnected: Boolean get() = socket?.isConnected == true

    suspend fun connect(device: BluetoothDevice) = withContext(Dispatchers.IO) {
        // Release any earlier socket first, so reconnecting never leaks it or reuses its streams.
        close()
        val s = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID).connectOrClose()
        } catch (e: IOException) {
            // Fall back to the reflective createRfcommSocket on channel 1.
            (device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(device, 1) as BluetoothSocket)
                .connectOrClose()
        }
        socket = s
        input = s.inputStream
        output = s.outputStream
    }

    /**
     * Sends an AT/OBD command, returns the response text (CRs turned into newlines, whitespace trimmed).
     * Throws IllegalStateException if not connected.
     */
    suspend fun command(cmd: String, timeoutMs: Long = 4000): String = withContext(Dispatchers.IO) {
        val out = output ?: error("Not connected")
        val inp = input ?: error("Not connected")
        // Drain any stale bytes so they can't be mistaken for this command's response.
        while (inp.available() > 0) inp.read()
        out.write((cmd + "\r").toByteArray())
        out.flush()
        readUntilPrompt(inp, timeoutMs)
    }

    private fun readUntilPrompt(inp: InputStream, timeoutMs: Long): String {
        val sb = StringBuilder()
        // Hitting the deadline returns whatever arrived so far rather than throwing.
        val deadline = System.currentTimeMillis() + timeoutMs
        // Non-blocking read loop with a poll + sleep (available() check avoids busy-spin burn).
        while (System.currentTimeMillis() < deadline) {
            if (inp.available() <= 0) {
                Thread.sleep(8)
                continue
            }
            val b = inp.read()
            // End of stream also ends the read and returns the partial text.
            if (b == -1) break
            // Each byte becomes one char, which suits the ELM327's ASCII replies.
            val c = b.toChar()
            if (c == '>') break // ELM327 prompt signals end of response
            sb.append(c)
        }
        // CR-separated reply lines become newline-separated, and trim drops leading and trailing
        // blank lines.
        return sb.toString().replace('\r', '\n').trim()
    }

    /** A socket that fails to connect is closed, so no failed attempt leaks one. */
    private fun BluetoothSocket.connectOrClose() = apply {
        try { connect() } catch (e: IOException) { runCatching { close() }; throw e }
    }

    fun close() {
        runCatching { socket?.close() }
        // The fields are cleared even if close() threw, so later commands fail with "Not
        // connected".
        socket = null; input = null; output = null
    }

    companion object {
        /** Standard SPP UUID for the Serial Port Profile used by ELM327 dongles. */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
