package com.ixvilin.app.runengine

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Ramer–Douglas–Peucker simplification for traces.
 *
 * Distances are equirectangular at the latitude of the trace's first point.
 */
object Polyline {
    /**
     * Treated as constant everywhere; Earth's flattening is ignored.
     */
    const val metersPerDegreeLatitude = 111_320.0

    /**
     * Simplifies [points] so that no discarded fix is more than [toleranceMeters]
     * from the simplified line. Always keeps the first and last point. Fewer
     * than three points, or a non-positive tolerance, is returned as a copy.
     */
    fun simplified(points: List<Coordinate>, toleranceMeters: Double): List<Coordinate> {
        // A non-positive tolerance would keep every point, so the input is returned unchanged.
        if (points.size <= 2 || toleranceMeters <= 0.0) return points.toList()

        // The longitude scale comes from the first point only. At 60° latitude, cos gives 0.5, so
        // one degree of longitude is about 55,660 m.
        val meanLatitudeRadians = Math.PI * points[0].latitude / 180
        val metersPerDegreeLongitude = metersPerDegreeLatitude * cos(meanLatitudeRadians)

        // Local planar frame in meters, with the first point at the origin, x pointing east and y
        // north.
        val x = DoubleArray(points.size) { (points[it].longitude - points[0].longitude) * metersPerDegreeLongitude }
        val y = DoubleArray(points.size) { (points[it].latitude - points[0].latitude) * metersPerDegreeLatitude }

        val keep = BooleanArray(points.size)
        keep[0] = true
        keep[points.size - 1] = true

        // Iterative, with an explicit stack of index ranges.
        val stack = ArrayDeque<Pair<Int, Int>>()
        stack.addLast(0 to points.size - 1)
        while (stack.isNotEmpty()) {
            val (first, last) = stack.removeLast()
            // Neighbouring indices have no interior point to test.
            if (last <= first + 1) continue

            // Stays -1 only if every distance is zero. Tolerance is positive here, so the check
            // below skips the range before the index is used.
            var furthestIndex = -1
            var furthestDistance = 0.0
            for (index in first + 1 until last) {
                val distance = perpendicularDistance(
                    x[index], y[index],
                    x[first], y[first],
                    x[last], y[last],
                )
                // Strict comparison keeps the earliest of equally distant points.
                if (distance > furthestDistance) {
                    furthestDistance = distance
                    furthestIndex = index
                }
            }

            // Every interior point is within tolerance, so only this range's endpoints are kept.
            if (furthestDistance <= toleranceMeters) continue

            keep[furthestIndex] = true
            // Both halves share the split index. The push order does not change the result,
            // because keep is order-independent.
            stack.addLast(first to furthestIndex)
            stack.addLast(furthestIndex to last)
        }

        return points.filterIndexed { index, _ -> keep[index] }
    }

    private fun perpendicularDistance(
        px: Double, py: Double,
        ax: Double, ay: Double,
        bx: Double, by: Double,
    ): Double {
        val dx = bx - ax
        val dy = by - ay
        val lengthSquared = dx * dx + dy * dy
        if (lengthSquared <= 0.0) {
            // Coincident endpoints: plain distance to that point.
            return sqrt((px - ax) * (px - ax) + (py - ay) * (py - ay))
        }
        // Cross product over the base length gives the distance to the infinite line through a and
        // b, not to the segment.
        return abs(dx * (ay - py) - (ax - px) * dy) / sqrt(lengthSquared)
    }

    /**
     * Simplifies [points] to at most [maxPoints] by doubling the tolerance until
     * the result fits or the tolerance reaches 1000 m.
     *
     * Returns the input when it already fits or [maxPoints] is below 2.
     */
    fun capped(
        points: List<Coordinate>,
        maxPoints: Int,
        startingToleranceMeters: Double = 5.0,
    ): List<Coordinate> {
        // Returns the same list instance, not a copy.
        if (points.size <= maxPoints || maxPoints < 2) return points

        var tolerance = startingToleranceMeters
        var result = simplified(points, tolerance)
        // From the default 5 m the tolerance goes 5, 10, … 640, 1280, and then stops. The result
        // can still exceed maxPoints.
        while (result.size > maxPoints && tolerance < 1000.0) {
            tolerance *= 2.0
            result = simplified(points, tolerance)
        }
        return result
    }

    /** Bounding box of [points], or null when there are none. */
    fun boundingBox(points: List<Coordinate>): CoordinateBox? {
        if (points.isEmpty()) return null
        return CoordinateBox(
            points.minOf { it.latitude },
            points.maxOf { it.latitude },
            points.minOf { it.longitude },
            points.maxOf { it.longitude },
        )
    }
}
