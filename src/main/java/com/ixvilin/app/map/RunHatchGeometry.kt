package com.ixvilin.app.map

import com.ixvilin.app.designsystem.TinctureHatch
import com.ixvilin.app.runengine.Coordinate
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Pure, MapLibre-free geometry for shield-tincture hatching.
 *
 * Each hatched polygon becomes a set of straight segments between the polygon's
 * interior scanlines.
 *
 * All edge math is done on a local equirectangular plane whose longitudinal
 * scale is anchored to the polygon's own centroid, which avoids a geodesic
 * dependency for block-sized polygons.
 */
object RunHatchGeometry {

    /** Bar thickness in points. */
    const val barWidth = 3.4f

    /** Map-side ceiling for the screen pitch. */
    const val maxPitchPoints = 14f

    /** Map-side floor for the screen pitch. */
    const val minPitchPoints = 7f

    /** Default floor for the pitch ladder rung. */
    const val minPitchRungExponent = -1

    /** Ladder spacing in metres at rung 0; each rung doubles or halves it. */
    const val pitchLadderAnchorMeters = 10.0

    /** Target on-screen spacing between bars, in points. */
    const val pitchPoints = 10f

    /**
     * Widened from a Float, so it holds the Float rounding of 0.9 rather than the exact Double
     * 0.9.
     */
    const val contestedPitchRatio = 0.9f.toDouble()
    const val contestedBarWidth = 2.4f
    /**
     * Rungs −1 to 2 of the ladder: 2^n × 10 m gives 5, 10, 20 and 40.
     */
    val pitchLadderMeters = listOf(5.0, 10.0, 20.0, 40.0)
    /**
     * Equals pitchPoints scaled by 0.9: 10 × 0.9 = 9.
     */
    const val contestedPitchPoints = 9f
    /** Caps the number of bars generated for one block. */
    const val maxBarsPerBlock = 40

    const val heldAlpha = 0.42
    const val contestedAlpha = 0.35
    const val closingAlpha = 0.3
    private const val metresPerDegreeLatitude = 111_132.0

    /**
     * The power-of-two rung, relative to [pitchLadderAnchorMeters], whose spacing
     * comes closest to [pitch] points on screen for a view showing
     * [latitudeSpan] degrees over [mapHeightPoints] points. Never below
     * [minimumExponent]; 0 for degenerate input.
     */
    fun pitchRungExponent(
        latitudeSpan: Double,
        mapHeightPoints: Float,
        pitch: Float = pitchPoints,
        minimumExponent: Int = minPitchRungExponent,
    ): Int {
        // Degenerate input yields rung 0, which is the 10 m anchor, not the minimum rung.
        if (latitudeSpan <= 0.0 || mapHeightPoints <= 0f) return 0
        // For example, 0.005° over 800 points gives 0.005 × 111 132 / 800 ≈ 0.695 m per point.
        val metersPerPoint = latitudeSpan * metresPerDegreeLatitude / mapHeightPoints.toDouble()
        if (metersPerPoint <= 0.0 || metersPerPoint.isInfinite() || metersPerPoint.isNaN()) return 0
        // This is log2 of the target spacing over the anchor, rounded. For 0.695 m per point:
        // 0.695 × 10 / 10 gives log2 ≈ −0.53, so rung −1, or 5 m.
        val raw = kotlin.math.round(kotlin.math.ln(metersPerPoint * pitch / pitchLadderAnchorMeters) / kotlin.math.ln(2.0))
        if (raw.isInfinite() || raw.isNaN()) return 0
        // Only a floor is applied, so wide views can reach any higher rung.
        return maxOf(raw.toInt(), minimumExponent)
    }

    /** Bar spacing in metres for the given view, using the default rung settings. */
    fun pitchMeters(
        latitudeSpan: Double,
        mapHeightPoints: Float,
    ): Double = 2.0.pow(pitchRungExponent(latitudeSpan, mapHeightPoints)) * pitchLadderAnchorMeters

    /** Angle of the bar lines, counter-clockwise from east. */
    private fun barDirectionRadians(hatch: TinctureHatch): Double = when (hatch) {
        // bars returns before calling this for Plain; it is listed only so the when stays
        // exhaustive.
        TinctureHatch.Horizontal, TinctureHatch.Plain -> 0.0
        TinctureHatch.Vertical -> PI / 2
        TinctureHatch.Bend, TinctureHatch.Stipple -> PI / 4
        TinctureHatch.BendSinister -> -PI / 4
    }

    /**
     * The hatch bars clipped to one ring, each a two-point segment. Empty for
     * [TinctureHatch.Plain], a non-positive pitch or bar cap, or a degenerate ring.
     */
    fun bars(
        ring: List<Coordinate>,
        hatch: TinctureHatch,
        pitchMeters: Double,
        maxBars: Int = maxBarsPerBlock,
    ): List<List<Coordinate>> {
        if (hatch == TinctureHatch.Plain || pitchMeters <= 0.0 || maxBars <= 0) return emptyList()

        // Tolerate both an open ring and a closed GeoJSON ring.
        val open = if (ring.size > 1 && ring.first() == ring.last()) ring.dropLast(1) else ring
        // After a closing duplicate is dropped, fewer than three vertices enclose no area.
        if (open.size < 3) return emptyList()

        // The vertex mean, not the area centroid, is the origin of the local plane.
        val centreLat = open.sumOf { it.latitude } / open.size
        val centreLon = open.sumOf { it.longitude } / open.size
        // Metres per degree of longitude shrink with cos(latitude), to about 55 660 at 60°.
        val metersPerDegreeLon = cos(Math.PI * centreLat / 180.0) * 111_320.0

        val direction = barDirectionRadians(hatch)
        // Rotating by −direction lays the bars along u, so each scanline is a constant v.
        val (cosA, sinA) = cos(-direction) to sin(-direction)

        // u runs along the bars, v across them.
        val us = DoubleArray(open.size)
        val vs = DoubleArray(open.size)
        open.forEachIndexed { index, point ->
            val x = (point.longitude - centreLon) * metersPerDegreeLon
            val y = (point.latitude - centreLat) * metresPerDegreeLatitude
            us[index] = x * cosA - y * sinA
            vs[index] = x * sinA + y * cosA
        }

        val vMin = vs.min()
        val vMax = vs.max()
        // A ring with no extent across the bars gets no scanlines.
        if (vMax <= vMin) return emptyList()

        val result = mutableListOf<List<Coordinate>>()
        // Scanlines sit on whole multiples of the pitch.
        var v = ceil(vMin / pitchMeters) * pitchMeters
        // The cap is checked once per scanline, before that scanline's pairs are added.
        while (v <= vMax && result.size < maxBars) {
            val crossings = mutableListOf<Double>()
            for (index in open.indices) {
                // This wraps so the last vertex joins back to the first.
                val next = (index + 1) % open.size
                val lower = vs[index]
                val upper = vs[next]
                // Half-open test: a vertex on the scanline is counted by exactly
                // one of its two edges.
                if ((upper > v && lower <= v) || (lower > v && upper <= v)) {
                    // The crossing test guarantees upper ≠ lower here, and keeps fraction in [0,
                    // 1).
                    val fraction = (v - lower) / (upper - lower)
                    crossings += us[index] + fraction * (us[next] - us[index])
                }
            }
            crossings.sort()
            // Even-odd pairing.
            var i = 0
            // An unpaired trailing crossing is dropped.
            while (i + 1 < crossings.size) {
                // Skip runs shorter than half a bar width.
                if (crossings[i + 1] - crossings[i] >= 1.7f) {
                    result += listOf(
                        unproject(centreLat, centreLon, metersPerDegreeLon, cosA, sinA, crossings[i], v),
                        unproject(centreLat, centreLon, metersPerDegreeLon, cosA, sinA, crossings[i + 1], v),
                    )
                }
                i += 2
            }
            v += pitchMeters
        }
        return result
    }

    private fun unproject(
        centreLat: Double,
        centreLon: Double,
        metersPerDegreeLon: Double,
        cosA: Double,
        sinA: Double,
        u: Double,
        v: Double,
    ): Coordinate {
        // Inverse of the (x, y) rotation in [bars]: rotate back by +A.
        val x = u * cosA + v * sinA
        val y = -u * sinA + v * cosA
        // Dividing by the same per-degree factors used in bars makes this an exact round trip.
        return Coordinate(centreLat + y / metresPerDegreeLatitude, centreLon + x / metersPerDegreeLon)
    }
}
