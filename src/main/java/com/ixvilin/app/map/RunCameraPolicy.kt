package com.ixvilin.app.map

import com.ixvilin.app.runengine.AdjacencyDetector
import com.ixvilin.app.runengine.Coordinate
import kotlin.math.abs

/**
 * Decides when a map animation should auto-center on the runner during recording.
 *
 * The camera does not chase every GPS tick. Recentering is both distance-based and
 * time-based: when the runner leaves the central 60% of either visible span, the map
 * follows immediately; within that inner zone it still recenters periodically once the
 * runner has moved far enough from the center.
 */
object RunCameraPolicy {
    const val innerFraction = 0.60
    const val periodicIntervalMs = 10_000L
    const val minimumIntervalMs = 2_000L
    const val minimumMoveMeters = 10.0

    fun shouldRecenter(
        runner: Coordinate,
        viewport: MapViewport?,
        lastRecenterAtMs: Long,
        nowMs: Long,
        isOnScreen: Boolean,
    ): Boolean {
        if (!isOnScreen) return false
        // With no viewport known yet, always recenter.
        val view = viewport ?: return true
        val sinceLast = nowMs - lastRecenterAtMs
        // This floor applies even when the runner is outside the inner zone.
        if (sinceLast < minimumIntervalMs) return false
        // The inner zone extends half of its fraction of the span to each side of the center.
        val latOutside = abs(runner.latitude - view.center.latitude) >
            // For example, a 0.01° span allows 0.003° either side of the center.
            view.latitudeSpan * innerFraction / 2
        val lonOutside = abs(runner.longitude - view.center.longitude) >
            view.longitudeSpan * innerFraction / 2
        if (latOutside || lonOutside) return true
        if (sinceLast < periodicIntervalMs) return false
        // After the periodic interval, recenter only if the runner is at least 10 m from the
        // center.
        return AdjacencyDetector.haversineMeters(runner, view.center) >= minimumMoveMeters
    }
}
