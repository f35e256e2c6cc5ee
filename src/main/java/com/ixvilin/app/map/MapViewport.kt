/*
 * Models a latitude/longitude rectangle as a center plus spans and derives its edges, ground area
 * and quarter pieces from those three values. Areas and distances scale longitude by the cosine of
 * latitude. splitForStates quarters a viewport recursively until each piece fits an area cap or
 * the depth runs out. The companion builds viewports around a single fix or around the boundaries
 * of blocks.
 */
package com.ixvilin.app.map

import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos

/**
 * A map viewport described by center + approximate span. Distances and areas use an equirectangular
 * approximation.
 */
data class MapViewport(
    val center: Coordinate,
    val latitudeSpan: Double,
    val longitudeSpan: Double,
) {
    /**
     * Edges lie half a span each side of the center, so widening a span moves both opposite edges
     * equally.
     */
    val minLatitude get() = center.latitude - latitudeSpan / 2
    val maxLatitude get() = center.latitude + latitudeSpan / 2
    val minLongitude get() = center.longitude - longitudeSpan / 2
    val maxLongitude get() = center.longitude + longitudeSpan / 2

    /**
     * Scales both spans but keeps the center, so a factor of 2 quadruples the covered degrees.
     */
    fun expanded(by: Double) = MapViewport(center, latitudeSpan * by, longitudeSpan * by)

    /**
     * Both ranges include their ends, so a point on an edge shared by two quadrants counts as
     * inside both.
     */
    fun contains(c: Coordinate): Boolean =
        c.latitude in minLatitude..maxLatitude && c.longitude in minLongitude..maxLongitude

    val areaSquareKilometers: Double
        get() {
            val latMeters = latitudeSpan * metersPerDegreeLatitude
            // Longitude degrees shrink toward the poles, so at latitude 60 the width is halved.
            val lngMeters = longitudeSpan * metersPerDegreeLongitudeAtEquator * cos(center.latitude * PI / 180.0)
            return abs(latMeters / 1_000.0 * (lngMeters / 1_000.0))
        }

    /**
     * The four pieces, in order south-west, south-east, north-west and north-east, each sit a
     * quarter span from the center.
     */
    val quadrants: List<MapViewport>
        get() = listOf(
            -1.0 to -1.0,
            -1.0 to 1.0,
            1.0 to -1.0,
            1.0 to 1.0,
        ).map { (latSign, lngSign) ->
            MapViewport(
                center = Coordinate(
                    latitude = center.latitude + latSign * latitudeSpan / 4,
                    longitude = center.longitude + lngSign * longitudeSpan / 4,
                ),
                latitudeSpan = latitudeSpan / 2,
                longitudeSpan = longitudeSpan / 2,
            )
        }

    /** Recursively splits into quadrants until each piece is at most [maxArea] or [maxDepth] is used up. */
    fun splitForStates(maxArea: Double = maxStatesBoxSquareKilometers, maxDepth: Int = 4): List<MapViewport> =
        if (areaSquareKilometers <= maxArea || maxDepth <= 0) {
            listOf(this)
        } else {
            // For a 1-degree box at the equator, area is about 12,309 km², and its quadrants are
            // still about 3,077 km², so this yields 16 leaves of about 769 km².
            quadrants.flatMap { it.splitForStates(maxArea, maxDepth - 1) }
        }

    companion object {
        const val metersPerDegreeLatitude = 110_574.0
        const val metersPerDegreeLongitudeAtEquator = 111_320.0
        const val maxStatesBoxSquareKilometers = 2_500.0

        /** A viewport centered on the fix with the same span in both directions. */
        fun around(fix: Coordinate, spanDegrees: Double): MapViewport = MapViewport(fix, spanDegrees, spanDegrees)

        /** A viewport that covers all boundaries of the given blocks, scaled by [padding]; null when there are none. */
        fun covering(blocks: List<Block>, padding: Double = 1.0): MapViewport? {
            val points = blocks.flatMap { it.boundary }
            if (points.isEmpty()) return null
            val minLat = points.minOf { it.latitude }
            val maxLat = points.maxOf { it.latitude }
            val minLng = points.minOf { it.longitude }
            val maxLng = points.maxOf { it.longitude }
            val center = Coordinate((minLat + maxLat) / 2, (minLng + maxLng) / 2)
            return MapViewport(
                center = center,
                latitudeSpan = (maxLat - minLat).coerceAtLeast(0.001) * padding,
                longitudeSpan = (maxLng - minLng).coerceAtLeast(0.001) * padding,
            )
        }

        /** Approximate ground distance in meters between two coordinates. */
        fun approximateMeters(a: Coordinate, b: Coordinate): Double {
            val dLat = (a.latitude - b.latitude) * metersPerDegreeLatitude
            val dLng = (a.longitude - b.longitude) * metersPerDegreeLongitudeAtEquator * cos((a.latitude + b.latitude) / 2 * PI / 180)
            return kotlin.math.sqrt(dLat * dLat + dLng * dLng)
        }
    }
}
