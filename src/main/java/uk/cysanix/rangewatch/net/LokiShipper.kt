package uk.cysanix.rangewatch.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.cysanix.rangewatch.BuildConfig
import uk.cysanix.rangewatch.log.Journal

/**
 * Pushes buffered log lines to the Loki backend at [BuildConfig.LOKI_URL]. No deps: [HttpURLConnection] +
 * Loki's native push API.
 *
 * Each call ships at most [BATCH] lines from the [Journal] and drops them from the
 * Journal only after Loki accepts them; on failure the lines stay buffered.
 *
 * Blocking socket I/O runs on Dispatchers.IO.
 */
object LokiShipper {

    private const val PUSH_URL = BuildConfig.LOKI_URL + "/loki/api/v1/push"
    private const val BATCH = 2000

    /** Stamps every line from this process with the process start time. */
    private val session: String = System.currentTimeMillis().toString()

    data class Result(val ok: Boolean, val shipped: Int, val message: String)

    suspend fun shipOnce(): Result = withContext(Dispatchers.IO) {
        // An empty journal returns success with zero shipped and makes no request.
        val entries = Journal.snapshot().take(BATCH)
        if (entries.isEmpty()) return@withContext Result(true, 0, "nothing to ship")

        val values = entries.joinToString(",") { (ts, line) ->
            "[\"$ts\",\"${escape(line)}\"]"
        }
        // All lines share one stream, and the session label keeps this process's lines apart from
        // other runs.
        val body = """{"streams":[{"stream":{"app":"rangewatch","ver":"${BuildConfig.VERSION_NAME}","session":"$session"},"values":[$values]}]}"""

        val conn = URL(PUSH_URL).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // Bounds how long one call can block: 2.5 s to connect, 4 s per read.
            conn.connectTimeout = 2500
            conn.readTimeout = 4000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            when (val code = conn.responseCode) {
                in 200..299 -> {
                    // Drops the lines sent, up to the newest one's timestamp, and only after a 2xx
                    // reply, so a rejected push leaves them for the next call.
                    Journal.drop(entries.last().first)
                    Result(true, entries.size, "shipped ${entries.size}")
                }
                else -> {
                    // The error body is only for the message, capped at 160 characters; a null
                    // error stream gives an empty string.
                    val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.take(160) ?: ""
                    Result(false, 0, "Loki HTTP $code $err")
                }
            }
        } catch (e: Exception) {
            // Backend unreachable: the lines stay buffered in the Journal.
            Result(false, 0, "buffering (${Journal.size()}) — ${e.message ?: "no route"}")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Keeps each line valid inside a JSON string: backslash and quote are escaped, newline becomes
     * \n, carriage returns are removed, tabs become a space and other control characters \u escapes.
     */
    private fun escape(s: String): String = buildString(s.length + 8) {
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> Unit
            '\t' -> append(' ')
            in '\u0000'..'\u001f' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
}
