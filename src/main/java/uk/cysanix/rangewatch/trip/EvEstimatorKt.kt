@file:JvmName("EvEstimatorKt")

package uk.cysanix.rangewatch.trip

/** Safety margin: warn when arriving below this SOC%. */
const val SAFETY_MARGIN_SOC = 10.0

/** Default usable battery capacity (kWh) for an e-Niro — used for miles/kWh. */
const val ENIRO_USABLE_KWH = 64.0
