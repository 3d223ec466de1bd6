package uk.cysanix.rangewatch.trip

/** A distance unit. Miles are canonical; km is a derived conversion. */
enum class DistanceUnit(val label: String, val perMile: Double) {
    MI("mi", 1.0),
    KM("km", 1.609344);

    /**
     * For example, 10 mi in KM gives 16.09344.
     */
    fun fromMiles(miles: Double): Double = miles * perMile

    fun toMiles(value: Double): Double = value / perMile

    companion object {
        /**
         * An unknown or null name falls back to MI.
         */
        fun fromName(name: String?): DistanceUnit =
            entries.firstOrNull { it.name == name } ?: MI
    }
}
