/*
 * Holds connection, live readings, range estimate and diagnostics as one immutable snapshot. Every
 * field has a default, so UiState() is a starting state that is not connected, with empty lists
 * and MI units.
 */
package uk.cysanix.rangewatch

import uk.cysanix.rangewatch.trip.DistanceUnit
import uk.cysanix.rangewatch.trip.EvEstimate

/**
 * Readings and estimate fields default to null, so a missing value stays distinct from zero. All
 * fields are vals, so any change needs a new instance, such as one made with copy().
 */
data class UiState(
    // connection
    val bondedDevices: List<DeviceInfo> = emptyList(),
    val status: String = "Not connected",
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val elmVersion: String = "",
    // live readings
    val speedMph: Double? = null,
    val socPercent: Double? = null,
    val odometer: Double? = null,
    val tripDistance: Double? = null,
    // range estimate
    val baselineSet: Boolean = false,
    val estimate: EvEstimate? = null,
    val realRange: Double? = null,
    val milesPerPercent: Double? = null,
    val efficiencyProvisional: Boolean = false,
    // diagnostics + log
    val console: List<String> = emptyList(),
    val logCount: Int = 0,
    val shipStatus: String = "",
    val unit: DistanceUnit = DistanceUnit.MI,
)
