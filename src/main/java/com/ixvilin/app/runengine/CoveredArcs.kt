package com.ixvilin.app.runengine

import kotlin.math.max
import kotlin.math.min

/**
 * Arc-length intervals travelled along one perimeter.
 * Value-semantic: every change returns a new instance and never touches the receiver.
 *
 * The intervals are kept sorted ascending by [Interval.lo] and never overlap; touching
 * intervals are merged.
 */
class CoveredArcs(
    val intervals: List<Interval> = emptyList()
) {

    data class Interval(val lo: Double, val hi: Double) {
        val length: Double get() = hi - lo
    }

    /** Sum of covered arc length. */
    val length: Double
        get() = intervals.sumOf { it.length }

    /** Covered length falling inside the range from [startArc] to [endArc]. */
    fun lengthWithin(startArc: Double, endArc: Double): Double {
        var total = 0.0
        for (interval in intervals) {
            // Each interval's overlap is clipped to the range and clamped at zero when it lies
            // outside.
            total += max(0.0, min(interval.hi, endArc) - max(interval.lo, startArc))
        }
        return total
    }

    /**
     * Covers the shorter of the forward and reverse arcs from [currentCut] to [position] and
     * returns the union. Equal arcs take the forward route (strict `>`).
     */
    fun coveringShorterArc(currentCut: Double, position: Double, ring: BlockRing): CoveredArcs {
        val forward = ring.forwardArc(currentCut, position)
        val reverse = ring.perimeter - forward
        // When the reverse arc is shorter, it is the forward run from position round to
        // currentCut, so it starts at position.
        val arcLength = if (forward > reverse) reverse else forward
        val arcStart = if (forward > reverse) position else currentCut
        return covering(start = arcStart, length = arcLength, perimeter = ring.perimeter)
    }

    private fun covering(start: Double, length: Double, perimeter: Double): CoveredArcs {
        // A non-positive length returns this same instance.
        if (length <= 0.0) return this
        // Example: perimeter 100, start 90 and length 20 give end 110, stored as [90, 100] and [0,
        // 10].
        val end = start + length
        return if (end <= perimeter) {
            inserting(start, end)
        } else {
            // Wrapping arc: split it at the seam into two ordinary intervals.
            inserting(start, perimeter).inserting(0.0, end - perimeter)
        }
    }

    /** Union of this set and one non-wrapping interval, merging anything it touches. */
    private fun inserting(lo: Double, hi: Double): CoveredArcs {
        val merged = ArrayList<Interval>(intervals.size + 1)
        var newLo = lo
        var newHi = hi
        var inserted = false
        for (interval in intervals) {
            // Strict comparisons send touching endpoints to the merge branch, so inserting [5, 8]
            // beside [2, 5] yields [2, 8].
            when {
                // Entirely before, with a real gap — keep untouched.
                interval.hi < newLo -> merged += interval
                // Entirely after, with a real gap — the incoming range goes here.
                interval.lo > newHi -> {
                    if (!inserted) {
                        merged += Interval(newLo, newHi)
                        inserted = true
                    }
                    merged += interval
                }
                // Overlap or touch. Fold into the incoming range and consider the next neighbour,
                // which may touch the now-widened range from the other side.
                else -> {
                    newLo = min(newLo, interval.lo)
                    newHi = max(newHi, interval.hi)
                }
            }
        }
        // Reached when every interval lay before the range or merged into it, so the range goes
        // last.
        if (!inserted) merged += Interval(newLo, newHi)
        return CoveredArcs(merged)
    }
}
