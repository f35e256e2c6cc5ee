package com.ixvilin.app.runengine

object HeatCalculator {
    /** Perimeter including the duplicate final closing vertex. */
    fun perimeterMeters(block: Block): Double {
        var sum = 0.0
        // Expects a closed boundary, so the closing edge is counted; an empty boundary gives 0.
        for (i in 0 until block.boundary.lastIndex) {
            sum += AdjacencyDetector.haversineMeters(block.boundary[i], block.boundary[i + 1])
        }
        return sum
    }
}
