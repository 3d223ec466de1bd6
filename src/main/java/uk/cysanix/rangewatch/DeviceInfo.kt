/*
 * Immutable pair of a device name and address, compared by value.
 */
package uk.cysanix.rangewatch

data class DeviceInfo(
    val name: String,
    val address: String,
)
