// Geometry and seed data for the server stand-in (Backend.kt): haversine distances, local-metre areas,
// point-in-ring, and the seeded cities with their square runslots. Rings are [lon, lat] pairs, closed.
package com.ixvilin.stub.backend

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

internal object Geo {
    private const val EARTH_M = 6_371_008.8
    private const val M_PER_DEG_LAT = 111_320.0
    private const val M_PER_DEG_LON = 111_412.84

    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = (lat2 - lat1) * PI / 180
        val dLon = (lon2 - lon1) * PI / 180
        val a = sin(dLat / 2).let { it * it } +
            cos(lat1 * PI / 180) * cos(lat2 * PI / 180) * sin(dLon / 2).let { it * it }
        return 2 * EARTH_M * asin(sqrt(a.coerceAtMost(1.0)))
    }

    /** [lon, lat] → local metres (x east, y north) around [refLat]. */
    private fun xy(p: DoubleArray, refLat: Double) =
        doubleArrayOf(p[0] * M_PER_DEG_LON * cos(refLat * PI / 180), p[1] * M_PER_DEG_LAT)

    fun perimeter(ring: List<DoubleArray>): Double =
        ring.zipWithNext { a, b -> metres(a[1], a[0], b[1], b[0]) }.sum()

    /** Shoelace area in m²; the ring is closed here if it is not already. */
    fun area(ring: List<DoubleArray>): Double {
        if (ring.size < 3) return 0.0
        val ref = ring[0][1]
        val pts = (ring + listOf(ring[0])).map { xy(it, ref) }
        return abs(pts.zipWithNext { a, b -> a[0] * b[1] - b[0] * a[1] }.sum()) / 2
    }

    /** Ray casting on [lon, lat]; fine for the small rings here. */
    fun inside(p: DoubleArray, ring: List<DoubleArray>): Boolean {
        var c = false
        var j = ring.lastIndex
        for (i in ring.indices) {
            val a = ring[i]; val b = ring[j]
            if ((a[1] > p[1]) != (b[1] > p[1]) && p[0] < (b[0] - a[0]) * (p[1] - a[1]) / (b[1] - a[1]) + a[0]) c = !c
            j = i
        }
        return c
    }

    /** Distance in metres from [p] to the ring (0 inside). */
    fun distanceToRing(p: DoubleArray, ring: List<DoubleArray>): Double {
        if (inside(p, ring)) return 0.0
        val o = xy(p, p[1])
        return ring.zipWithNext { a0, b0 ->
            val a = xy(a0, p[1]); val b = xy(b0, p[1])
            val dx = b[0] - a[0]; val dy = b[1] - a[1]
            val t = if (dx == 0.0 && dy == 0.0) 0.0 else (((o[0] - a[0]) * dx + (o[1] - a[1]) * dy) / (dx * dx + dy * dy)).coerceIn(0.0, 1.0)
            hypot(a[0] + t * dx - o[0], a[1] + t * dy - o[1])
        }.minOrNull() ?: Double.MAX_VALUE
    }

    /** A closed square ring of [sizeM] metres whose centre is [lat], [lon]. */
    fun square(lat: Double, lon: Double, sizeM: Double): List<DoubleArray> {
        val dLat = sizeM / 2 / M_PER_DEG_LAT
        val dLon = sizeM / 2 / (M_PER_DEG_LON * cos(lat * PI / 180))
        return listOf(
            doubleArrayOf(lon - dLon, lat - dLat), doubleArrayOf(lon + dLon, lat - dLat),
            doubleArrayOf(lon + dLon, lat + dLat), doubleArrayOf(lon - dLon, lat + dLat),
            doubleArrayOf(lon - dLon, lat - dLat),
        )
    }

    /** The point [northM], [eastM] metres from [lat], [lon], as (lat, lon). */
    fun offset(lat: Double, lon: Double, northM: Double, eastM: Double): Pair<Double, Double> =
        lat + northM / M_PER_DEG_LAT to lon + eastM / (M_PER_DEG_LON * cos(lat * PI / 180))
}
