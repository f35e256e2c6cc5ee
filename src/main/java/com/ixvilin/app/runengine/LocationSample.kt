package com.ixvilin.app.runengine

/**
 * A single GPS fix, with optional accuracy and speed.
 */
data class LocationSample(
    val latitude: Double,
    val longitude: Double,
    val timestampMs: Long,
    val accuracyM: Double? = null,
    val speedMps: Double? = null,
) {
    /**
     * Built anew on each read, keeping only latitude and longitude.
     */
    val coordinate: Coordinate get() = Coordinate(latitude, longitude)
}
