package uk.cysanix.rangewatch.obd

object KiaEv {

    private const val SOC_BYTE = 4   // 0-based byte index after the 620101 marker

    /** ELM327 init sequence. */
    val INIT = listOf(
        "ATZ",      // reset; response includes firmware version
        "ATE0",     // echo off
        "ATL0",     // no line feeds
        "ATS0",     // no spaces
        "ATH1",     // headers on
        "ATSP6",    // ISO 15765-4 (CAN 11/500)
    )

    /** Run the init sequence; returns the adapter's identification line. */
    suspend fun initialise(c: ObdConnection): String {
        var version = ""
        for (cmd in INIT) {
            val r = c.command(cmd)
            // Only the ATZ reply is kept; newlines are flattened so a multi-line banner becomes
            // one line.
            if (cmd == "ATZ") version = r.replace('\n', ' ').trim()
        }
        return version.ifBlank { "ELM327 (version unknown)" }
    }

    /**
     * Vehicle speed in mph, or null if the response can't be parsed. Sets the CAN header back to
     * the functional 7DF first, as the other reads leave theirs set.
     */
    suspend fun readSpeedMph(c: ObdConnection): Reading<Double> {
        c.command("ATSH7DF")
        val raw = c.command("010D")
        val hex = valueAfter(raw, "410D")
        val kmh = hex?.toIntOrNull(16)
        // 0x64 (100 km/h) gives 62.1371, rounded to 62.1.
        val mph = kmh?.let { round1(it * 0.621371) }
        return Reading(mph, raw)
    }

    /**
     * State of charge in percent.
     *
     * Reading:
     *  - sets CAN header to 7E4,
     *  - sends 22 01 01,
     *  - takes byte [SOC_BYTE] after `62 01 01` and halves it.
     */
    suspend fun readSocPercent(c: ObdConnection): Reading<Double> {
        // The header stays set after this call, so any later command goes to 7E4 until another
        // ATSH.
        c.command("ATSH7E4")
        val raw = c.command("220101")
        val hex = assembleIsoTp(raw)

        val markerIdx = hex.indexOf("620101")
        // Byte offsets are counted from the end of the "620101" marker, e.g. marker at 0 and
        // SOC_BYTE 4 reads chars 14..15; a raw 0xC8 (200) gives 100.0%.
        val socByte = if (markerIdx >= 0) byteAfter(hex, markerIdx + 6, SOC_BYTE) else null
        val soc = socByte?.let { round1(it.toDouble() / 2.0) }

        return Reading(soc, raw)
    }

    /**
     * Odometer value, or null if not available. Sets CAN header to 7C6 and
     * reads DID 22B002.
     */
    suspend fun readOdometer(c: ObdConnection): Reading<Double> {
        c.command("ATSH7C6")
        val raw = c.command("22B002")
        val hex = assembleIsoTp(raw)

        val markerIdx = hex.indexOf("62B002")
        val odo = if (markerIdx >= 0)
            // Reads 3 bytes starting 9 bytes past the marker, i.e. chars 24..29 after it; a short
            // response yields null rather than a partial value.
            uintAfter(hex, markerIdx + 6, startByte = 9, bytes = 3)
        else null

        return Reading(odo?.toDouble(), raw)
    }

    // ---- response parsing helpers -------------------------------------

    /**
     * Joins the payload of an ISO-TP response into one hex string.
     *
     * Each line is reduced to its hex characters and the 3-char CAN ID is
     * stripped. The first frame's PCI nibble decides the layout:
     *   - `0` single frame: the second nibble is the data length,
     *   - `1` first frame: drop the 4-char PCI and length, then append the
     *     data of every following consecutive frame (`2X`),
     *   - anything else: concatenate all frames as they are.
     */
    private fun assembleIsoTp(resp: String): String {
        val frames = resp.lines()
            .map { line -> line.trim().uppercase().filter { it.isDigit() || it in 'A'..'F' } }
            .filter { it.length >= 4 }
            .map { it.substring(3) }                   // strip CAN ID
        if (frames.isEmpty()) return ""

        val first = frames[0]
        // The PCI check reads the first char after the 3-char CAN ID is stripped, so this assumes
        // 11-bit IDs as set by ATSP6 and ATS0; 29-bit headers would shift every offset.
        return when (first.firstOrNull()) {
            '0' -> {
                val len = first.getOrNull(1)?.digitToIntOrNull(16) ?: 0
                first.drop(2).take(len * 2)
            }
            '1' -> {
                // Drops "1L LL" (PCI plus 12-bit length) without checking it, so padding bytes in
                // the last consecutive frame stay in the result; callers locate data by marker,
                // not by end.
                val sb = StringBuilder(first.drop(4))
                for (i in 1 until frames.size) {
                    val f = frames[i]
                    // Consecutive frames are appended in arrival order; the sequence nibble is not
                    // checked, so a lost or repeated frame shifts later bytes.
                    if (f.firstOrNull() == '2') sb.append(f.drop(2))
                }
                sb.toString()
            }
            else -> frames.joinToString("")
        }
    }

    /** First byte (as two hex chars) right after `marker` in the hex-only response. */
    private fun valueAfter(resp: String, marker: String): String? {
        val clean = resp.replace(Regex("[^0-9A-Fa-f]"), "").uppercase()
        val i = clean.indexOf(marker)
        if (i < 0 || i + marker.length + 2 > clean.length) return null
        return clean.substring(i + marker.length, i + marker.length + 2)
    }

    /** Byte [index] (0-based) at the start of a slice of [hex] starting at [from]. */
    private fun byteAfter(hex: String, from: Int, index: Int): Int? {
        val start = from + index * 2
        if (start + 2 > hex.length) return null
        return hex.substring(start, start + 2).toIntOrNull(16)
    }

    /** Parse [bytes] bytes (big-endian) starting at [startByte] byte offset after [from]. */
    private fun uintAfter(hex: String, from: Int, startByte: Int, bytes: Int): Long? {
        val start = from + startByte * 2
        if (start + bytes * 2 > hex.length) return null
        return hex.substring(start, start + bytes * 2).toLongOrNull(16)
    }

    /**
     * Rounds to one decimal, half up: 62.15 becomes 62.2.
     */
    private fun round1(n: Double): Double = Math.round(10 * n) / 10.0

    data class Reading<T>(val value: T?, val raw: String)
}
