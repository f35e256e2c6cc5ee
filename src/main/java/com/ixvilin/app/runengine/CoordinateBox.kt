package com.ixvilin.app.runengine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

data class CoordinateBox(
    val south: Double,
    val north: Double,
    val west: Double,
    val east: Double
) {
    val center: Coordinate
        get() = Coordinate((south + north) / 2.0, (west + east) / 2.0)

    /**
     * Floors the span so a zero-height box, such as one around a single point, never returns zero.
     */
    fun latitudeSpan(minimum: Double = 0.0015): Double = max(north - south, minimum)

    // The minimum is given in degrees of latitude; widen it for longitude by the latitude's cosine.
    fun longitudeSpan(minimum: Double = 0.0015): Double =
        max(east - west, minimum / max(0.2, cos(center.latitude * PI / 180.0)))
}
