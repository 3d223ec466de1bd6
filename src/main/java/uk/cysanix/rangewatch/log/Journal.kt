package uk.cysanix.rangewatch.log

import java.io.File
import kotlin.collections.ArrayDeque

/**
 * Persistent event journal: entries are kept in memory and appended to
 * journal.log, reloaded on init. Thread-safe, bounded to the newest MAX entries.
 */
object Journal {
    private val buf = ArrayDeque<Pair<Long, String>>()
    private const val MAX = 20000
    private var file: File? = null
    private var lastTs = 0L

    @Synchronized fun init(dir: File) {
        if (file != null) return
        val f = File(dir, "journal.log"); file = f
        if (f.exists()) {
            runCatching {
                f.forEachLine { ln ->
                    val i = ln.indexOf('\t')
                    // Lines without a tab, with a tab at index 0, or with a non-numeric timestamp
                    // continue the entry before them, whose message held a newline; lastTs takes
                    // the largest timestamp seen, not the last line's.
                    val ts = if (i > 0) ln.substring(0, i).toLongOrNull() else null
                    if (ts != null) { buf.addLast(ts to ln.substring(i + 1)); if (ts > lastTs) lastTs = ts }
                    else if (buf.isNotEmpty()) buf.addLast(buf.removeLast().let { (t, m) -> t to "$m\n$ln" })
                }
            }
            // Trimming happens only after the whole file is read, so a long file briefly holds
            // every line in memory.
            while (buf.size > MAX) buf.removeFirst()
        }
    }

    @Synchronized fun log(level: String, msg: String) {
        // strictly chronological: ns timestamp, nudged +1ns if it would tie/regress the last one
        val ts = maxOf(System.currentTimeMillis() * 1_000_000L, lastTs + 1); lastTs = ts
        val line = "[$level] $msg"; buf.addLast(ts to line)
        while (buf.size > MAX) buf.removeFirst()
        // Write failures are swallowed, so memory and file can diverge; before init file is null
        // and entries stay memory-only.
        runCatching { file?.appendText("$ts\t$line\n") }
    }
    fun i(msg: String) = log("INFO", msg)
    fun w(msg: String) = log("WARN", msg)
    fun e(msg: String) = log("ERR", msg)

    @Synchronized fun snapshot(): List<Pair<Long, String>> = buf.toList()
    /** drop the oldest entries, up to and including timestamp upTo, and rewrite the file with the rest */
    @Synchronized fun drop(upTo: Long) {
        while (buf.isNotEmpty() && buf.first().first <= upTo) buf.removeFirst()
        // The file is fully rewritten here, so its content afterwards is exactly the in-memory
        // buffer.
        runCatching { file?.writeText(buf.joinToString("") { "${it.first}\t${it.second}\n" }) }
    }
    @Synchronized fun size() = buf.size
}
