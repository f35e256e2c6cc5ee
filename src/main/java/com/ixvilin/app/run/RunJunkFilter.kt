/*
 * Decides whether a finished run is too small to keep, and measures the length of a track.
 */
package com.ixvilin.app.run

import com.ixvilin.app.runengine.AdjacencyDetector
import com.ixvilin.app.runengine.Coordinate

internal object RunJunkFilter {
    const val minimumDistanceMeters = 100.0
    const val minimumDurationSeconds = 60.0
    const val tooShort = "too_short"
    const val tooBrief = "too_brief"

    fun skipReason(distanceMeters: Double, durationSeconds: Double): String? {
        // Distance is checked first, so a run below both limits reports too_short.
        if (distanceMeters < minimumDistanceMeters) return tooShort
        if (durationSeconds < minimumDurationSeconds) return tooBrief
        return null
    }

    /**
     * Sums the haversine legs between consecutive points, so fewer than two points give 0.0.
     */
    fun trackLengthMeters(points: List<Coordinate>): Double =
        points.zipWithNext { a, b -> AdjacencyDetector.haversineMeters(a, b) }.sum()
}
