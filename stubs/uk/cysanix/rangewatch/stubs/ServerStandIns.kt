package uk.cysanix.rangewatch.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject
import uk.cysanix.rangewatch.BuildConfig

/*
 * Stand-ins for the two servers the app talks to, which can't be had here: Loki and the capture
 * receiver. Each listens on 127.0.0.1 at the port of its BuildConfig setting and keeps what it
 * receives.
 */

/** Loki's push API: keeps every line it was sent with its stream's labels, answers 204. */
class LokiStandIn : Closeable {
    data class Line(val labels: Map<String, String>, val timestamp: String, val text: String)

    val lines = CopyOnWriteArrayList<Line>()

    private val server = listen(BuildConfig.LOKI_URL) { ex ->
        if (ex.requestMethod != "POST" || ex.requestURI.path != "/loki/api/v1/push") return@listen ex.reply(404, "not found")
        val body = ex.requestBody.reader().readText()
        // JSON allows no raw control characters but its whitespace; Android's org.json lets them by.
        if (body.any { it < ' ' && it !in "\t\n\r" }) return@listen ex.reply(400, "malformed push: control character")
        /**
         * Only a JSON body is parsed, whatever the Content-Type, and labels and timestamps are
         * stored unchecked. Real Loki also accepts snappy-compressed protobuf pushes and validates
         * streams and timestamps.
         */
        val received = try {
            val streams = JSONObject(body).getJSONArray("streams")
            (0 until streams.length()).flatMap { i ->
                val stream = streams.getJSONObject(i)
                val o = stream.getJSONObject("stream")
                val labels = o.keys().asSequence().associateWith { o.getString(it) }
                val values = stream.getJSONArray("values")
                (0 until values.length()).map { j -> values.getJSONArray(j).let { Line(labels, it.getString(0), it.getString(1)) } }
            }
        } catch (e: JSONException) {
            return@listen ex.reply(400, "malformed push: ${e.message}")
        }
        lines += received
        ex.reply(204, "")
    }

    override fun close() = server.stop(0)
}

/** The capture receiver: keeps each upload under its X-Filename label if the bearer token fits. */
class CaptureReceiverStandIn(private val token: String = BuildConfig.CAPTURE_TOKEN) : Closeable {
    val captures = ConcurrentHashMap<String, String>()

    private val server = listen(BuildConfig.CAPTURE_URL) { ex ->
        when {
            ex.requestMethod == "GET" && ex.requestURI.path == "/health" -> ex.reply(200, "ok")
            ex.requestMethod != "POST" || ex.requestURI.path != "/capture" -> ex.reply(404, "not found")
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> ex.reply(401, "bad token")
            else -> {
                val label = ex.requestHeaders.getFirst("X-Filename") ?: "capture"
                val text = ex.requestBody.reader().readText()
                captures[label] = text
                ex.reply(200, "saved $label (${text.length} chars)")
            }
        }
    }

    override fun close() = server.stop(0)
}

private fun listen(url: String, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", URI(url).port), 0).apply {
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

private fun HttpExchange.reply(code: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(code, if (code == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.write(bytes)
}
