/*
 * Bundles label, value and sub text with a Level into one value.
 */
package uk.cysanix.rangewatch

import uk.cysanix.rangewatch.trip.Level

internal data class HeroContent(val label: String, val value: String, val sub: String, val level: Level)
