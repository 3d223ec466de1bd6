package uk.cysanix.rangewatch.trip

/** Traffic-light severity for the arrival projection / warnings. */
enum class Level { GREEN, AMBER, RED, NEUTRAL }
