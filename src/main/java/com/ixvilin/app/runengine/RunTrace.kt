package com.ixvilin.app.runengine

import kotlin.math.cos
import kotlin.math.sqrt

/// How the map lays the run's line down as fixes stream in.
///
/// The line is kept as frozen, simplified chunks plus a live tail; jumps
/// across gaps and weak-signal stretches are not drawn but recorded as bridges.
class RunTrace(
    /// Tolerance applied when simplifying each drawn chunk and the tail.
    val displayToleranceMeters: Double = 5.0,
) {
    private val frozen = ArrayList<TraceChunk>()
    private val tailRaw = ArrayList<Coordinate>()

    /// Whether the tail begins a new strand after a bridge.
    var tailStartsStrand = false
        private set
    private val bridgeList = ArrayList<TraceBridge>()

    private var lastDrawnPoint: Coordinate? = null
    private var lastDrawnAtMs: Long = 0L

    private var pendingGapKind: TraceBridgeKind? = null
    private var pendingCoarseFixes = 0

    private var anchorIsWeak = false
    private var hasSeenAnyFix = false

    /// The frozen part of the line: simplified stretches, oldest first.
    /// A chunk that starts a strand begins where a bridge ended.
    val chunks: List<TraceChunk>
        get() = this.frozen

    /// The newest stretch, still being drawn and simplified; older stretches
    /// are frozen into chunks.
    var tail: List<Coordinate> = emptyList()
        private set

    /// Jumps the line does not draw: gaps and weak-signal stretches, in order.
    val bridges: List<TraceBridge>
        get() = this.bridgeList

    /// True between `beginGap` and the next drawn fix.
    val isInGap: Boolean
        get() = pendingGapKind != null

    /// Whether coarse fixes have arrived since the last drawn point. Cleared by
    /// the next drawn fix, or by a bridge made in `closeRun`.
    val isInWeakStretch: Boolean
        get() = pendingCoarseFixes > 0

    /// How much of the line is bridged, in meters.
    val bridgedMeters: Double
        get() = this.bridgeList.sumOf { it.lengthMeters }

    /// Bridged meters of one kind.
    fun bridgedMeters(kind: TraceBridgeKind): Double =
        this.bridgeList.filter { it.kind == kind }.sumOf { it.lengthMeters }

    val displayPolyline: List<Coordinate>
        get() {
            val out = ArrayList<Coordinate>()
            for (chunk in this.frozen) {
                // A chunk that continues a strand starts on the previous stretch's last point, so
                // that point is dropped to avoid drawing it twice. A chunk after a bridge starts
                // at the bridge's end, which is not a repeat, so it is kept whole.
                out += if (out.isEmpty() || chunk.startsStrand) {
                    chunk.points
                } else {
                    chunk.points.drop(1)
                }
            }
            // The tail follows the same rule: it repeats the last frozen point unless it starts a
            // new strand.
            out += if (out.isEmpty() || tailStartsStrand) {
                tail
            } else {
                tail.drop(1)
            }
            return out
        }

    /// Feed every fix streaming in, coarse ones included.
    fun append(sample: LocationSample) {
        // Read before setting it, so only the very first fix of the run can become a weak anchor.
        val sawFixBefore = hasSeenAnyFix
        hasSeenAnyFix = true

        if (!RunTrack.isScorable(sample)) {
            if (lastDrawnPoint != null) {
                // A coarse fix after the line has started is only counted;
                // it is never drawn.
                pendingCoarseFixes += 1
                return
            }
            // No line yet: the very first fix, if not too coarse, becomes a
            // weak anchor so the map is not empty.
            val accuracy = sample.accuracyM ?: return
            // Only the first fix can anchor, and only with accuracy of at most 100 m; anything
            // coarser leaves the map empty.
            if (sawFixBefore || accuracy > 100.0) return
            val coordinate = sample.coordinate
            lastDrawnPoint = coordinate
            lastDrawnAtMs = sample.timestampMs
            anchorIsWeak = true
            // The anchor counts as a coarse fix. The next scored fix then either bridges from it
            // or drops it.
            pendingCoarseFixes = 1
            tailRaw.clear()
            tailRaw += coordinate
            tail = listOf(coordinate)
            return
        }

        val coordinate = sample.coordinate
        // Snapshot the weak-signal state before clearing it; the gap and weak-stretch paths below
        // decide using these values.
        val coarseCount = pendingCoarseFixes
        val sawCoarseAnchor = anchorIsWeak
        val lastPoint = lastDrawnPoint
        val seconds = (sample.timestampMs - lastDrawnAtMs) / 1000.0
        pendingCoarseFixes = 0
        anchorIsWeak = false

        lastDrawnPoint = coordinate
        lastDrawnAtMs = sample.timestampMs

        pendingGapKind?.let { kind ->
            pendingGapKind = null
            // After a gap, any move away from the last drawn point becomes a
            // bridge, whatever its length.
            if (lastPoint != null && lastPoint != coordinate) {
                // A gap bridges any move, even 1 m in under a second; `bridges` is not consulted
                // here.
                cutStrand(
                    from = lastPoint,
                    to = coordinate,
                    gapMeters = metres(lastPoint, coordinate),
                    coarseFixCount = coarseCount,
                    kind = kind,
                )
                return
            }
            // No move: a weak anchor is replaced by this fix, and the tail restarts as an
            // ordinary, non-strand tail.
            if (sawCoarseAnchor) resetTail()
            appendVertex(coordinate)
            return
        }

        // After coarse fixes, a jump that qualifies under `bridges` becomes a
        // weak-signal bridge instead of a drawn leg.
        if (coarseCount > 0 && lastPoint != null) {
            val gapMeters = metres(lastPoint, coordinate)
            // For example, 25 m over 4 s bridges, but 25 m over 2 s or 15 m over 10 s is drawn as
            // a normal leg.
            if (lastPoint != coordinate && bridges(gapMeters, seconds)) {
                cutStrand(
                    from = lastPoint,
                    to = coordinate,
                    gapMeters = gapMeters,
                    coarseFixCount = coarseCount,
                    kind = TraceBridgeKind.weakSignal,
                )
                return
            }
            // No bridge: a weak anchor is dropped so the line starts at this fix.
            if (sawCoarseAnchor) resetTail()
        }
        appendVertex(coordinate)
    }

    /// The run ended. If it is still in a weak stretch, bridge from the last
    /// drawn point to the last raw fix when that fix is not too coarse and the
    /// jump qualifies under `bridges`.
    fun closeRun(lastRawFix: LocationSample?) {
        val lastPoint = lastDrawnPoint
        if (lastRawFix == null || lastPoint == null) return
        val lastRawAccuracy = lastRawFix.accuracyM ?: return
        // Only acts inside a weak stretch; a lone weak anchor counts as one.
        if (pendingCoarseFixes == 0 || lastRawAccuracy > 100.0) return

        val coordinate = lastRawFix.coordinate
        val gapMeters = metres(lastPoint, coordinate)
        val seconds = (lastRawFix.timestampMs - lastDrawnAtMs) / 1000.0
        if (lastPoint == coordinate || !bridges(gapMeters, seconds)) return
        cutStrand(
            from = lastPoint,
            to = coordinate,
            gapMeters = gapMeters,
            coarseFixCount = pendingCoarseFixes,
            kind = TraceBridgeKind.weakSignal,
        )
        // Cleared so a repeated call cannot add the same bridge again, since lastDrawnPoint is not
        // moved.
        pendingCoarseFixes = 0
    }

    /// Marks a gap of the given kind: the next drawn fix is joined by a bridge
    /// if it moved away from the last drawn point.
    fun beginGap(kind: TraceBridgeKind) {
        // A later call before the next drawn fix overwrites the kind; only the last one is
        // recorded.
        pendingGapKind = kind
    }

    private fun resetTail() {
        tailRaw.clear()
        tail = emptyList()
        tailStartsStrand = false
    }

    private fun appendVertex(coordinate: Coordinate) {
        tailRaw += coordinate
        // Up to 60 raw points stay live. The 61st freezes all 61 and starts the next tail on that
        // same point.
        if (tailRaw.size <= pointsPerChunk) {
            tail = Polyline.simplified(tailRaw, displayToleranceMeters)
            return
        }
        // The tail is full: freeze it as a chunk and start the next tail at
        // its last point.
        freezeTail()
        val last = tailRaw.last()
        tailRaw.clear()
        tailRaw += last
        tail = listOf(last)
        tailStartsStrand = false
    }

    private fun cutStrand(
        from: Coordinate,
        to: Coordinate,
        gapMeters: Double,
        coarseFixCount: Int,
        kind: TraceBridgeKind,
    ) {
        // The stretch before the gap ends here.
        if (tailRaw.isNotEmpty()) freezeTail()
        // Ids equal the bridge's index in bridgeList.
        bridgeList += TraceBridge(
            id = bridgeList.size,
            from = from,
            to = to,
            coarseFixCount = coarseFixCount,
            kind = kind,
            lengthMeters = gapMeters,
        )
        tailRaw.clear()
        tailRaw += to
        tail = listOf(to)
        // Marks the new tail so displayPolyline keeps its first point, the bridge's end.
        tailStartsStrand = true
    }

    private fun freezeTail() {
        frozen += TraceChunk(
            id = frozen.size,
            points = Polyline.simplified(tailRaw, displayToleranceMeters),
            startsStrand = tailStartsStrand,
        )
    }

    companion object {
        /// Raw points a tail holds before it is frozen as a chunk.
        const val pointsPerChunk: Int = 60

        /**
         * Flat-earth approximation scaled by the start point's latitude, suited to short jumps.
         * For example, 0.001° of latitude is about 111 m, and 0.001° of longitude at 60° is about
         * 56 m.
         */
        fun metres(a: Coordinate, b: Coordinate): Double {
            val metersPerDegree = 111_320.0
            val x = (b.longitude - a.longitude) * metersPerDegree * cos(a.latitude * Math.PI / 180.0)
            val y = (b.latitude - a.latitude) * metersPerDegree
            return sqrt(x * x + y * y)
        }

        /// Whether a jump becomes a bridge: at least 20 m, over at least 3 s.
        /// Shared by the weak-stretch path and `closeRun`.
        fun bridges(gapMeters: Double, seconds: Double): Boolean =
            gapMeters >= 20.0 && seconds >= 3.0
    }
}
