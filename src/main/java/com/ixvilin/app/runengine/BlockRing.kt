package com.ixvilin.app.runengine

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Arc-length view (local metres) of a block's closed boundary ring:
 *   - arcPosition/polyline map between coordinates and positions along the ring.
 *   - offsetRing/offsetPolyline shift the ring or a part of it inward.
 *   - shorterArc/forwardArc are arcs of the closed ring in boundary order.
 */
class BlockRing private constructor(
    private val boundary: List<Coordinate>,
    private val points: List<Pt>,
    val cumulative: List<Double>,
    val area: Double,
    private val orientationSign: Double,
    private val metresPerDegLon: Double,
) {
    /**
     * Origin of the local projection. project() uses the same anchor and scales as of(), so
     * projected inputs line up with points.
     */
    private val anchor = boundary[0]
    val perimeter: Double get() = cumulative.last()
    val edgeCount: Int get() = cumulative.size - 1

    /** Arc position (metres) of the point on the ring nearest to coordinate. */
    fun arcPosition(coordinate: Coordinate): Double {
        val p = project(coordinate)
        var best = Double.POSITIVE_INFINITY
        var at = 0.0
        for (i in 0 until edgeCount) {
            val a = points[i]
            val b = points[i + 1]
            val dx = b.x - a.x
            val dy = b.y - a.y
            val len2 = dx * dx + dy * dy
            // Zero-length edges are skipped so t is never divided by zero.
            if (len2 <= 0.0) continue
            val t = max(0.0, min(1.0, ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2))
            val px = a.x + dx * t
            val py = a.y + dy * t
            val d = (p.x - px) * (p.x - px) + (p.y - py) * (p.y - py)
            if (d < best) {
                best = d
                at = cumulative[i] + t * sqrt(len2)
            }
            // On equal distances the earlier edge wins
        }
        // On a closed ring the perimeter is the same place as 0, so results stay in [0,
        // perimeter).
        return if (at >= perimeter) 0.0 else at
    }

    fun metres(a: Coordinate, b: Coordinate): Double {
        val pa = project(a)
        val pb = project(b)
        return hypot(pa.x - pb.x, pa.y - pb.y)
    }

    fun shorterArc(a: Double, b: Double): Double {
        val forward = forwardArc(a, b)
        // With perimeter 100, a = 90 and b = 10: forward 20, backward 80, result 20.
        return min(forward, perimeter - forward)
    }

    fun forwardArc(a: Double, b: Double): Double {
        // Kotlin % keeps the dividend's sign. With a = 80, b = 10 and perimeter 100, -70 becomes
        // 30. of() rejects a zero perimeter, so this never divides by zero.
        val f = (b - a) % perimeter
        return if (f < 0) f + perimeter else f
    }

    /**
     * Walks the ring in boundary order from fromArc to toArc, wrapping past the start
     * when toArc < fromArc, including the vertices in between.
     */
    fun polyline(fromArc: Double, toArc: Double): List<Coordinate> {
        val from = min(perimeter, max(0.0, fromArc))
        val to = min(perimeter, max(0.0, toArc))
        return if (to < from) {
            // The wrap point at 0 equals the point at the perimeter, so its duplicate is dropped.
            forwardPolyline(from, perimeter) + forwardPolyline(0.0, to).drop(1)
        } else {
            forwardPolyline(from, to)
        }
    }

    /**
     * The polyline between the two arcs, shifted inward by inwardMeters;
     * empty if the offset collapses.
     */
    fun offsetPolyline(fromArc: Double, toArc: Double, inwardMeters: Double): List<Coordinate> {
        if (inwardMeters <= 0.0) return polyline(fromArc, toArc)
        val route = polyline(fromArc, toArc).map { project(it) }
        if (route.size < 2) return emptyList()
        return offsetChain(route, inwardMeters, closed = false).map { unproject(it) }
    }

    /**
     * The boundary shifted inward by inwardMeters, closed (first == last).
     * Empty if the offset collapses (too small or too concave).
     */
    fun offsetRing(inwardMeters: Double): List<Coordinate> {
        if (inwardMeters <= 0.0) return boundary
        // The repeated closing point is dropped; the closed chain wraps by index modulo n instead.
        val ring = offsetChain(points.dropLast(1), inwardMeters, closed = true)
        if (ring.size < 3) return emptyList()
        return (ring + ring[0]).map { unproject(it) }
    }

    /**
     * Miter offsetting: shifts each edge inward, joins adjacent shifted edges at their
     * intersection (clamped to the miter limit), and removes vertices whose offset edge
     * flips direction, retrying until the chain is consistent.
     */
    private fun offsetChain(input: List<Pt>, inwardMeters: Double, closed: Boolean): List<Pt> {
        val points = input.toMutableList()
        // Each retry removes one vertex, so at most input.size + 1 attempts run before giving up
        // with an empty list.
        for (attempt in 0..input.size) {
            val n = points.size
            if (n < if (closed) 3 else 2) return emptyList()
            // A closed chain has n edges, an open one n - 1.
            val m = if (closed) n else n - 1
            val shifted = ArrayList<Shifted>(m)
            var degenerate = -1
            for (i in 0 until m) {
                val a = points[i]
                val b = points[(i + 1) % n]
                val dx = b.x - a.x
                val dy = b.y - a.y
                val length = hypot(dx, dy)
                if (length < 1e-6) {
                    degenerate = i
                    break
                }
                val ux = dx / length
                val uy = dy / length
                // Shift the edge along its inward normal
                shifted.add(
                    Shifted(
                        Pt(
                            a.x + -uy * orientationSign * inwardMeters,
                            a.y + orientationSign * ux * inwardMeters,
                        ),
                        Pt(ux, uy),
                        length,
                    ),
                )
            }
            if (degenerate >= 0) {
                // Zero-length edge: drop its end vertex and retry
                points.removeAt((degenerate + 1) % n)
                continue
            }

            // With a 2 m inset, corners land at most 6 m from their original vertex.
            val miterLimit = inwardMeters * offsetMiterLimit
            val out = ArrayList<Pt>(n)
            for (i in 0 until n) {
                // Open ends are not mitred: the chain starts at the first shifted edge's start and
                // ends at the last one's end.
                if (!closed && i == 0) {
                    out.add(shifted[0].p)
                } else if (!closed && i == n - 1) {
                    val s = shifted[m - 1]
                    out.add(Pt(s.p.x + s.d.x * s.length, s.p.y + s.d.y * s.length))
                } else {
                    // For a closed chain at i = 0, the previous edge is edge m - 1.
                    val prev = shifted[(i + m - 1) % m]
                    val next = shifted[i % m]
                    val corner = intersection(prev, next)
                    val dx = corner.x - points[i].x
                    val dy = corner.y - points[i].y
                    val distance = hypot(dx, dy)
                    if (distance <= miterLimit) {
                        out.add(corner)
                    } else {
                        val scale = miterLimit / distance
                        // Pulls the corner back along the same direction so it sits exactly at the
                        // miter limit.
                        out.add(Pt(points[i].x + dx * scale, points[i].y + dy * scale))
                    }
                }
            }

            var broken = -1
            for (i in 0 until m) {
                // A non-positive dot means the offset edge runs backward or has zero length
                // relative to its original direction.
                val dot = (out[(i + 1) % n].x - out[i].x) * shifted[i].d.x + (out[(i + 1) % n].y - out[i].y) * shifted[i].d.y
                if (dot <= 0.0) {
                    broken = i
                    break
                }
            }
            if (broken < 0) return out
            val idx = (broken + 1) % n
            // An open chain keeps its end vertex; the start of the flipped edge goes instead
            val drop = if (closed || idx != n - 1) idx else broken
            // An open chain cannot lose its start vertex, so the offset is treated as collapsed.
            if (!closed && drop == 0) return emptyList()
            points.removeAt(drop)
        }
        return emptyList()
    }

    private class Shifted(val p: Pt, val d: Pt, val length: Double)

    companion object {
        /** Vertices this close to a polyline end are skipped. */
        private const val vertexEpsilonMeters = 0.01
        /** Offset corners are clamped to this multiple of the inset. */
        const val offsetMiterLimit = 3.0
        private const val metresPerDegLat = 111_132.92

        fun of(boundary: List<Coordinate>): BlockRing? {
            if (boundary.size < 4) return null
            val anchor = boundary[0]
            // One longitude scale, taken at the anchor's latitude, serves the whole ring.
            val metresPerDegLon = 111_412.84 * cos(anchor.latitude * Math.PI / 180)
            val points =
                boundary.map { c ->
                    Pt(
                        (c.longitude - anchor.longitude) * metresPerDegLon,
                        (c.latitude - anchor.latitude) * 111_132.92,
                    )
                }
            val cumulative = ArrayList<Double>(points.size)
            cumulative.add(0.0)
            var sum = 0.0
            var signedArea = 0.0
            for (i in 1 until points.size) {
                sum += hypot(points[i].x - points[i - 1].x, points[i].y - points[i - 1].y)
                cumulative.add(sum)
                // Shoelace sum of twice the signed area. The closing point makes the last term
                // close the polygon.
                signedArea += points[i - 1].x * points[i].y - points[i].x * points[i - 1].y
            }
            // A zero perimeter would break the modulo in forwardArc and the arc lookups.
            if (sum <= 0.0) return null
            return BlockRing(
                boundary,
                points,
                cumulative,
                abs(signedArea) / 2,
                if (signedArea >= 0) 1.0 else -1.0,
                metresPerDegLon,
            )
        }

        private fun intersection(a: Shifted, b: Shifted): Pt {
            val rx = a.d.x
            val ry = a.d.y
            val cross = rx * b.d.y - ry * b.d.x
            // For near-parallel edges there is no usable intersection, so the next edge's shifted
            // start is used.
            if (abs(cross) <= 0.000_000_001) return b.p
            val qx = b.p.x - a.p.x
            val qy = b.p.y - a.p.y
            val t = (qx * b.d.y - qy * b.d.x) / cross
            return Pt(a.p.x + rx * t, a.p.y + ry * t)
        }
    }

    /** Coordinate → local metres relative to the anchor. */
    private fun project(c: Coordinate) =
        Pt((c.longitude - anchor.longitude) * metresPerDegLon, (c.latitude - anchor.latitude) * metresPerDegLat)

    private fun unproject(p: Pt) =
        Coordinate(anchor.latitude + p.y / metresPerDegLat, anchor.longitude + p.x / metresPerDegLon)

    private fun pointAtArc(s: Double): Coordinate {
        if (s >= perimeter) return boundary.last()
        if (s <= 0.0) return boundary[0]
        var i = 0
        // Linear scan for the edge containing s. i stops at edgeCount - 1 so i + 1 stays in range.
        while (i < edgeCount - 1 && cumulative[i + 1] <= s) i++
        val span = cumulative[i + 1] - cumulative[i]
        if (span <= 0.0) return boundary[i]
        val t = (s - cumulative[i]) / span
        val a = boundary[i]
        val b = boundary[i + 1]
        // The projection is linear in latitude and longitude, so interpolating degrees matches
        // interpolating metres.
        return Coordinate(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t)
    }

    private fun forwardPolyline(from: Double, to: Double): List<Coordinate> {
        val out = arrayListOf(pointAtArc(from))
        // An empty or reversed range yields just the start point.
        if (to <= from) return out
        for (i in 1 until cumulative.size - 1) {
            // Only vertices strictly inside the range are added, with a 1 cm margin so an endpoint
            // sitting on a vertex is not repeated.
            if (cumulative[i] > from + vertexEpsilonMeters && cumulative[i] < to - vertexEpsilonMeters) {
                out.add(boundary[i])
            }
        }
        out.add(pointAtArc(to))
        return out
    }

    /** A point of the local projection, in metres east (x) and north (y) of the anchor. */
    private class Pt(val x: Double, val y: Double)
}
