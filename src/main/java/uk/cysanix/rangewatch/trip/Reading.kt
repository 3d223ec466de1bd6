package uk.cysanix.rangewatch.trip

/** A single reading: distance in miles + SOC%. */
data class Reading(val miles: Double, val socPercent: Double)
