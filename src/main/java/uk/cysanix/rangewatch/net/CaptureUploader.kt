/*
 * Sends capture text to a receiver over HTTP and checks whether that receiver answers. upload runs
 * on the IO dispatcher, POSTs the UTF-8 text with a bearer token and the label as a filename
 * header, then folds the status code and response body into a Result. reachable issues a plain
 * request to the health path and reports only whether the status is 200.
 */
package uk.cysanix.rangewatch.net

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.cysanix.rangewatch.BuildConfig

/**
 * Posts the capture text to the raw-log receiver at [BuildConfig.CAPTURE_URL].
 */
object CaptureUploader {
    data class Result(val ok: Boolean, val message: String)

    private const val UPLOAD_URL = BuildConfig.CAPTURE_URL + "/capture"
    // Bearer token for the receiver.
    private const val TOKEN = BuildConfig.CAPTURE_TOKEN

    /** Upload the capture text to the receiver (request failures just return ok=false). */
    suspend fun upload(report: String, label: String): Result = withContext(Dispatchers.IO) {
        // The connection is created before the try so that the finally block can always disconnect
        // it.
        val conn = URL(UPLOAD_URL).openConnection() as HttpURLConnection
        return@withContext try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 4000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $TOKEN")
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setRequestProperty("X-Filename", label)
            }
            conn.outputStream.use { it.write(report.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // For non-2xx codes errorStream can be null, and the safe calls then leave body empty,
            // e.g. a bare 404 yields "Upload failed (HTTP 404) ".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }?.trim().orEmpty()
            if (code in 200..299) Result(true, "Uploaded ✓ $body")
            else Result(false, "Upload failed (HTTP $code) $body")
        } catch (e: Exception) {
            // Falls back to the exception's class name when it has no message.
            Result(false, "Upload failed: ${e.message ?: e::class.java.simpleName} — on home wifi?")
        } finally {
            conn.disconnect()
        }
    }

    /** Quick probe — is the receiver host reachable here? Short timeout, never throws. */
    suspend fun reachable(): Boolean = withContext(Dispatchers.IO) {
        try {
            val c = URL(BuildConfig.CAPTURE_URL + "/health").openConnection() as HttpURLConnection
            // Short timeouts keep the probe quick, and only an exact 200 counts, so a 204 returns
            // false.
            c.connectTimeout = 1500; c.readTimeout = 1500
            (c.responseCode == 200).also { c.disconnect() }
        } catch (_: Throwable) { false }
    }
}
