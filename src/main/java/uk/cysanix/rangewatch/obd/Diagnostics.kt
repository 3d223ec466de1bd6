/*
 * Sends ATSH for each header in turn, then 22B002 under it, and appends every command with its
 * reply (or "(no reply)" when blank) to one trimmed text. The capture follows the order of
 * HEADERS.
 */
package uk.cysanix.rangewatch.obd

/**
 * The "Probe body CAN IDs" capture: asks each body-module header for DID 22B002 and records
 * every command with its raw reply, for finding which module answers what.
 */
object Diagnostics {

    /** Body-module CAN headers; 7C6 is the cluster that [KiaEv] reads the odometer from. */
    private val HEADERS = listOf("7A0", "7A5", "7B3", "7C6", "7D1")

    suspend fun run(c: ObdConnection): String = buildString {
        for (header in HEADERS) {
            for (cmd in listOf("ATSH$header", "22B002")) {
                val r = c.command(cmd)
                append("> $cmd\n${r.ifBlank { "(no reply)" }}\n")
            }
        }
    }.trim()
}
