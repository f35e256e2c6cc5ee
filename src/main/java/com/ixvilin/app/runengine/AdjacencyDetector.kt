/*
 * Filters candidate blocks down to those whose boundary ring passes within 15 m of a location
 * sample. blocksAdjacentTo first widens each block's latitude/longitude bounding box by the
 * threshold converted to degrees and rejects samples outside it. Only survivors pay for the exact
 * check. distanceToBoundary takes the minimum, over consecutive boundary vertices, of
 * distanceFromPointToSegmentMeters. That projects points into flat metres and falls back to
 * haversineMeters for zero-length segments.
 */
package com.ixvilin.app.runengine

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure adjacency predicate: a block is adjacent to a sample when the sample lies within
 * [adjacencyThresholdMeters] of one of the block's boundary edges.
 */
object AdjacencyDetector {
    const val adjacencyThresholdMeters = 15.0

    fun blocksAdjacentTo(sample: LocationSample, candidates: List<Block>): List<Block> {
        val lat = sample.latitude
        // The cosine is floored at 0.2 so the longitude slack stays bounded near the poles. At
        // latitude 60° the cosine is 0.5, giving about 55,660 m per degree and a slack of about
        // 0.00027°.
        val metersPerDegreeLon =
            111_320 * kotlin.math.max(0.2, kotlin.math.cos(lat * Math.PI / 180))
        val degreeSlackLat = adjacencyThresholdMeters / 111_320
        val degreeSlackLng = adjacencyThresholdMeters / metersPerDegreeLon

        // Cheap bounding-box prefilter before the exact edge distance
        return candidates.filter { block ->
            var minLat = Double.POSITIVE_INFINITY
            var maxLat = Double.NEGATIVE_INFINITY
            var minLng = Double.POSITIVE_INFINITY
            var maxLng = Double.NEGATIVE_INFINITY
            for (point in block.boundary) {
                minLat = kotlin.math.min(minLat, point.latitude)
                maxLat = kotlin.math.max(maxLat, point.latitude)
                minLng = kotlin.math.min(minLng, point.longitude)
                maxLng = kotlin.math.max(maxLng, point.longitude)
            }
            (lat >= minLat - degreeSlackLat) &&
                (lat <= maxLat + degreeSlackLat) &&
                (sample.longitude >= minLng - degreeSlackLng) &&
                (sample.longitude <= maxLng + degreeSlackLng) &&
                distanceToBoundary(sample.coordinate, block) <= adjacencyThresholdMeters
        }
    }

    fun distanceToBoundary(p: Coordinate, block: Block): Double {
        var min = Double.POSITIVE_INFINITY
        // A closed ring repeats its first vertex at the end, so size-1 segments cover every edge
        // once. With fewer than two points the result stays infinite and never passes the
        // threshold.
        for (i in 0 until block.boundary.size - 1) {
            val distance = distanceFromPointToSegmentMeters(p, block.boundary[i], block.boundary[i + 1])
            min = kotlin.math.min(min, distance)
        }
        return min
    }

    private const val METERS_PER_DEGREE_LAT = 111_132.92
    private const val EARTH_RADIUS_METERS = 6_371_008.8

    /** Point-to-segment distance in a local equirectangular projection. */
    fun distanceFromPointToSegmentMeters(p: Coordinate, a: Coordinate, b: Coordinate): Double {
        val meanLat = (a.latitude + b.latitude) / 2
        // Metres per degree of longitude are taken at the segment's mean latitude, so the
        // projection is only accurate for short segments.
        val metersPerDegreeLon = cos(meanLat * Math.PI / 180) * 111_412.84

        val px = p.longitude * metersPerDegreeLon
        val py = p.latitude * METERS_PER_DEGREE_LAT
        val ax = a.longitude * metersPerDegreeLon
        val ay = a.latitude * METERS_PER_DEGREE_LAT
        val bx = b.longitude * metersPerDegreeLon
        val by = b.latitude * METERS_PER_DEGREE_LAT

        val abx = bx - ax
        val aby = by - ay
        val ab2 = abx * abx + aby * aby
        if (ab2 <= 0) return haversineMeters(p, a)

        // The projection parameter is clamped to [0,1] so points past either end measure to the
        // nearest endpoint. For a=(0,0), b=(10,0) and p=(15,3), the raw t is 1.5, clamped to 1,
        // giving hypot(5,3) ≈ 5.83 m.
        val t = max(0.0, min(1.0, ((px - ax) * abx + (py - ay) * aby) / ab2))
        val dx = px - (ax + abx * t)
        val dy = py - (ay + aby * t)
        return sqrt(dx * dx + dy * dy)
    }

    /** Great-circle distance; used as the fallback for zero-length segments. */
    fun haversineMeters(a: Coordinate, b: Coordinate): Double {
        val lat1 = a.latitude * Math.PI / 180
        val lat2 = b.latitude * Math.PI / 180
        val dLat = (b.latitude - a.latitude) * Math.PI / 180
        val dLng = (b.longitude - a.longitude) * Math.PI / 180
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        // atan2 of sqrt(h) and sqrt(1-h) gives the central angle.
        return EARTH_RADIUS_METERS * 2 * atan2(sqrt(h), sqrt(1 - h))
    }
}
