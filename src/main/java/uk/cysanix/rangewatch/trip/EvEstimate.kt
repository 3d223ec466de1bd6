package uk.cysanix.rangewatch.trip

/** Result of an EV estimate. All distances are in miles. */
data class EvEstimate(
    val milesDriven: Double,          // 0 when no baseline
    val socNow: Double,
    val socUsed: Double,
    val milesPerPercent: Double?,     // null until a baseline + some driving exist
    val milesPerKwh: Double?,         // null until a baseline + some driving exist
    val realRangeMiles: Double?,      // est. remaining range = miles-per-% × current SOC
    val milesToGo: Double?,           // trip distance - miles driven, or null if no target
    val projectedArrivalSoc: Double?, // SOC left on arrival, or null
    val projectedArrivalMiles: Double?, // miles left on arrival, or null
    val level: Level,
)
