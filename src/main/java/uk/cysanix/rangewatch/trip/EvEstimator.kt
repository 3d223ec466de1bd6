/*
 * Turns a baseline and a current reading into trip metrics: distance driven, SOC used, efficiency,
 * remaining range and a projected arrival SOC with a severity level. compute returns null without
 * a current reading and a partial, NEUTRAL estimate without a baseline. Deltas are rounded to two
 * decimals before they feed the later arithmetic.
 */
@file:JvmName("EvEstimatorKt")

package uk.cysanix.rangewatch.trip

import kotlin.math.roundToInt

/** Safety margin: warn when arriving below this SOC%. */
const val SAFETY_MARGIN_SOC = 10.0

/** Default usable battery capacity (kWh) for an e-Niro — used for miles/kWh. */
const val ENIRO_USABLE_KWH = 64.0

/** Computes the live trip/EV metrics from the baseline + current readings. */
object EvEstimator {

    fun compute(
        baseline: Reading?,
        current: Reading?,
        tripDistanceMiles: Double? = null,
        usableKwh: Double = ENIRO_USABLE_KWH,
    ): EvEstimate? {
        if (current == null) return null
        if (baseline == null) {
            return EvEstimate(
                milesDriven = 0.0,
                socNow = current.socPercent,
                socUsed = 0.0,
                milesPerPercent = null,
                milesPerKwh = null,
                realRangeMiles = null,
                milesToGo = tripDistanceMiles,
                projectedArrivalSoc = null,
                projectedArrivalMiles = null,
                level = Level.NEUTRAL,
            )
        }

        val miles = round2(current.miles - baseline.miles)
        val socUsed = round2(baseline.socPercent - current.socPercent)

        // Both deltas must exceed 0.5, so efficiency is never derived from tiny deltas; for
        // example, 20 miles over 10% used gives 2.0 miles per percent.
        val canCalc = miles > 0.5 && socUsed > 0.5
        val milesPerPct = if (canCalc) miles / socUsed else null
        // With 10% used of 64 kWh this is 6.4 kWh, so 20 miles gives 3.125, stored as 3.13
        // miles/kWh.
        val kwhUsed = socUsed / 100.0 * usableKwh
        val milesPerKwh = if (canCalc && kwhUsed > 0) miles / kwhUsed else null

        // Uses the unrounded miles-per-percent; for example, 2.0 × 60% gives 120 miles.
        val realRange = milesPerPct?.let { round2(current.socPercent * it) }

        var milesToGo: Double? = null
        var projSoc: Double? = null
        var projMiles: Double? = null
        if (tripDistanceMiles != null && tripDistanceMiles > 0) {
            // Goes negative once the driven distance passes the trip distance.
            milesToGo = round2(tripDistanceMiles - miles)
            if (milesPerPct != null && milesPerPct > 0) {
                // For a 100-mile trip with 20 driven, 80 miles at 2.0 per percent needs 40%, so
                // 60% now leaves 20% (40 miles).
                val socNeeded = milesToGo / milesPerPct
                projSoc = round2(current.socPercent - socNeeded)
                projMiles = round2(projSoc * milesPerPct)
            }
        }

        return EvEstimate(
            milesDriven = miles,
            socNow = current.socPercent,
            socUsed = socUsed,
            milesPerPercent = milesPerPct?.let { round2(it) },
            milesPerKwh = milesPerKwh?.let { round2(it) },
            realRangeMiles = realRange,
            milesToGo = milesToGo,
            projectedArrivalSoc = projSoc,
            projectedArrivalMiles = projMiles,
            level = level(projSoc, milesPerPct),
        )
    }

    /**
     * Without a projected SOC, both remaining branches give NEUTRAL.
     */
    private fun level(projSoc: Double?, milesPerPct: Double?): Level = when {
        projSoc != null -> when {
            projSoc < 0 -> Level.RED
            projSoc < SAFETY_MARGIN_SOC -> Level.AMBER
            else -> Level.GREEN
        }
        milesPerPct == null -> Level.NEUTRAL
        else -> Level.NEUTRAL
    }

    private fun round2(n: Double): Double =
        (n * 100).roundToInt() / 100.0
}
