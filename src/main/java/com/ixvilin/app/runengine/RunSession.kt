package com.ixvilin.app.runengine

import java.util.UUID
import kotlin.math.max

/**
 * The in-progress state of one run.
 *
 * `ingest` folds each location fix into the live model — distance, outline
 * heat per block, and announced encirclements. It can be driven by a stream
 * of fixes or by replaying a recorded trail.
 */
class RunSession(
    val squadId: String,
    cityBlocks: List<Block>,
    val runId: String = UUID.randomUUID().toString(),
    val startedAtMs: Long = System.currentTimeMillis(),
    displayToleranceMeters: Double = 5.0
) {
    var cityBlocks: List<Block> = cityBlocks
        private set
    private val track = RunTrack()
    val trace = RunTrace(displayToleranceMeters)

    private val fullOutlineHeat = 80.0
    private val edgeCoveredFraction = 0.5
    private val maxBridgeMeters = 60.0
    private val capacityForRecentEvents = 10

    /** Optimistic outline heat (0–100) per block. */
    private val heat = HashMap<String, Double>()

    /** Canonical arc-length accumulator per block; derived edges are its cache. */
    private val coveredArcsByBlock = HashMap<String, CoveredArcs>()

    /** The previous ingested fix's ring position per block (ribbon chaining). */
    private val lastRingFixByBlock = HashMap<String, RingFix>()

    /** Cached outline ring per block (perimeter + arcs). */
    private val ringsByBlock = HashMap<String, BlockRing>()

    /** Cached loop geometry per block, handed to the encirclement detector. */
    private val loopGeometryByBlock = HashMap<String, EncirclementDetector.BlockLoopGeometry>()

    /**
     * Blocks we've flagged as encircled this run. First detection wins —
     * no backtrack-and-rerun farming.
     */
    private val encircled = LinkedHashSet<String>()

    /**
     * Running distance along the path at each scored fix (parallel to
     * [trail]) — arc-length distance between two trail points, not the
     * straight chord.
     */
    private val cumulativePath = ArrayList<Double>()

    /** Last-N-capped events that happened live in *this* session. Not persisted. */
    private val recentEvents = ArrayList<EncirclementEvent>()

    /** Durations exclude these explicit run gaps and an ongoing pause. */
    private val gapList = ArrayList<RunGap>()
    var endedAtMs: Long? = null
        private set

    /** Pause suspends scoring and timing without ending the run. */
    var pausedSinceMs: Long? = null
        private set

    /** Trail index after a non-counting bridge; loops may not start before it. */
    private var legStartIndex = 0

    /** Per block, the trail index before which loops earn nothing (set when a bridge can't be afforded). */
    private val legStartIndexByBlock = HashMap<String, Int>()

    /**
     * A pause or resume opens a gap; the next scorable fix closes it and the
     * chord from the anchor counts only if [RunBridge] allows it.
     */
    private class PendingGap(val kind: TraceBridgeKind, val anchor: Coordinate?)

    private var pendingGap: PendingGap? = null

    /** Trail index of the fix that closed the latest counting bridge. */
    private var countingBridgeIndex: Int? = null

    /** Counting-bridge indices charged to each block this run. */
    private val creditedBridgesByBlock = HashMap<String, Set<Int>>()

    private val countingBridgeIndices = ArrayList<Int>()

    /** Outline metres earned per block across credited bridges. */
    private val bridgedArcByBlock = HashMap<String, Double>()

    val runStartedAtMs: Long
        get() = track.raw.firstOrNull()?.timestampMs?.let { minOf(it, startedAtMs) } ?: startedAtMs
    val trail: List<LocationSample> get() = track.scored
    val rawTrail: List<LocationSample> get() = track.raw
    val coarseFixCount: Int get() = track.coarseFixCount
    val optimisticHeat: Map<String, Double> get() = heat

    /** Indices of outline edges covered this run, per block. */
    val edgesCoveredByBlock: Map<String, Set<Int>> get() = edges

    /** Number of covered outline edges this run, per block. */
    val contributionsByBlock: Map<String, Int> get() = contributions

    /** This run's covered ground on a block as a span — mid-run overlap queries. */
    fun coveredArcs(blockId: String): CoveredArcs? = coveredArcsByBlock[blockId]

    /** Outline metres earned across credited bridges on this block this run. */
    fun bridgedArcMeters(blockId: String): Double = bridgedArcByBlock[blockId] ?: 0.0

    /** Counting bridges credited to this block this run, for per-block UI chips. */
    fun bridgesCredited(blockId: String): Int = creditedBridgesByBlock[blockId]?.size ?: 0

    /** Blocks encircled so far this run (client optimistic). */
    val encircledBlockIds: Set<String> get() = encircled

    /** Encirclement events detected live this run (capped at [capacityForRecentEvents]). */
    val recentEncirclementEvents: List<EncirclementEvent> get() = recentEvents

    val gaps: List<RunGap> get() = gapList

    val isPaused: Boolean get() = pausedSinceMs != null

    /** State-preserving pause: progress freezes, duration excludes the open span. */
    fun pause(atMs: Long = System.currentTimeMillis()) {
        // Pausing twice keeps the first pause time.
        if (pausedSinceMs != null) return
        pausedSinceMs = atMs
        openGap(TraceBridgeKind.pause)
    }

    fun resume(atMs: Long = System.currentTimeMillis()) {
        // Resuming when not paused does nothing.
        val since = pausedSinceMs ?: return
        pausedSinceMs = null
        gapList.add(RunGap(TraceBridgeKind.pause, since, atMs))
    }

    /** Reopens a finished run, recording the stopped span as a gap. */
    fun continueAfterEnd(stoppedAtMs: Long, atMs: Long = System.currentTimeMillis()) {
        endedAtMs = null
        pausedSinceMs = null
        gapList.add(RunGap(TraceBridgeKind.resume, stoppedAtMs, atMs))
        // The chord from the last fix before the stop to the first fix after it counts only if
        // RunBridge allows it.
        openGap(TraceBridgeKind.resume)
    }

    /**
     * Rebuilds progress by ingesting recorded samples, reopening a gap where
     * each counted gap ends. Event recency is not durable state and is
     * cleared afterwards.
     */
    fun replay(samples: List<LocationSample>, gaps: List<RunGap> = emptyList()) {
        gapList.clear()
        gapList.addAll(gaps)
        // Only gaps that count against net time reopen a gap, in end order, so each reopens before
        // the first sample at or after its end.
        val countedGaps = ArrayDeque(gaps.filter { it.countsAgainstNetTime }.sortedBy { it.toMs })
        samples.forEach { sample ->
            while (countedGaps.isNotEmpty() && sample.timestampMs >= countedGaps.first().toMs) {
                openGap(countedGaps.removeFirst().kind)
            }
            ingest(sample)
        }
        // An empty replay still finishes, at the run start.
        finish(samples.lastOrNull()?.timestampMs ?: runStartedAtMs)
        // Replayed encirclements are history, not live detections, so they must not appear as
        // recent events.
        recentEvents.clear()
    }

    private fun openGap(kind: TraceBridgeKind) {
        // The anchor is the last scored fix; with no trail yet it is null and the gap later closes
        // without counting anything.
        pendingGap = PendingGap(kind = kind, anchor = trail.lastOrNull()?.coordinate)
        // Smoothing restarts after a gap so a jump across it is never banked as walked distance;
        // only a counting bridge adds the chord.
        distanceAnchor = null
        recentFixes.clear()
        stationaryFixes = 0
        trace.beginGap(kind)
    }

    private fun closePendingGap(sample: LocationSample) {
        val gap = pendingGap ?: return
        pendingGap = null
        countingBridgeIndex = null
        val anchor = gap.anchor
        if (anchor == null) return
        val chord = AdjacencyDetector.haversineMeters(anchor, sample.coordinate)
        if (!RunBridge.counts(chord)) {
            lastRingFixByBlock.clear()
            // trail.size is still the pre-append size here, so this is the index the closing fix
            // will take; loops must start at or after it.
            legStartIndex = trail.size
            return
        }
        distanceMeters += chord
        bridgedDistanceMeters += chord
        // This runs before the fix is appended, so trail.size is the index this fix will take in
        // the trail.
        countingBridgeIndex = trail.size
        countingBridgeIndices.add(trail.size)
    }

    private fun countingBridgesInLoop(loopStartIndex: Int): Set<Int> =
        countingBridgeIndices.filterTo(mutableSetOf()) { it > loopStartIndex }

    private val stationarySpeedMps = 0.5
    private val stationaryLeashMeters = 25.0
    private val distanceStepMeters = 5.0
    private val distanceSmoothingFixes = 5

    private fun isSettled(): Boolean = stationaryFixes >= distanceSmoothingFixes
    private var distanceAnchor: Coordinate? = null
    var distanceMeters: Double = 0.0
        private set
    var bridgedDistanceMeters: Double = 0.0
        private set
    private val recentFixes = ArrayList<Coordinate>()
    private var stationaryFixes = 0

    fun ingest(sample: LocationSample) {
        // While paused, samples are dropped entirely, not even kept in the raw trail.
        if (isPaused) return
        // Only a scorable fix closes a gap, and it does so before appending so the bridge indices
        // line up with the fix.
        if (RunTrack.isScorable(sample)) closePendingGap(sample)
        val scored = track.append(sample)
        trace.append(sample)
        if (scored) score(sample)
    }

    private fun score(sample: LocationSample) {
        val trail = trail
        // cumulativePath stays parallel to the trail: it restarts at 0.0 whenever the trail has
        // fewer than two fixes or the path is empty.
        if (trail.size >= 2 && cumulativePath.isNotEmpty()) {
            cumulativePath.add(cumulativePath.last() + EncirclementDetector.stepMeters(trail[trail.size - 2], sample))
        } else {
            cumulativePath.clear()
            cumulativePath.add(0.0)
        }
        val index = trail.size - 1
        val coord = sample.coordinate
        accumulateDistance(coord, sample.speedMps)

        // Per-block progress along the outline ring this fix may touch:
        // a shorter-arc ribbon to the previous fix earns its metres.
        for (block in AdjacencyDetector.blocksAdjacentTo(sample, cityBlocks)) {
            val ring = ringsByBlock[block.id]
                ?: BlockRing.of(block.boundary)?.also { ringsByBlock[block.id] = it }
                ?: continue
            val arc = ring.arcPosition(coord)
            val prev = lastRingFixByBlock[block.id]
            lastRingFixByBlock[block.id] = RingFix(arc, index, coord)
            // The chaining partner must be the fix physically before this
            // one in the trail — ignored outliers or paused spans break it.
            if (prev == null || prev.sampleIndex != index - 1) continue
            val bridge = ring.metres(prev.coordinate, coord)
            // Beyond the leash, or farther by ring-walk than through the
            // cell, someone bridged the outline: nothing is credited.
            val shorterWalk = ring.shorterArc(prev.arc, arc)
            // Example: the fixes are 40 m apart and the shorter ring walk is 75 m; 75 > 40 + 30,
            // so nothing is credited.
            if (bridge > maxBridgeMeters ||
                shorterWalk > bridge + 30.0
            ) continue
            val arcs = coveredArcsByBlock[block.id] ?: CoveredArcs()
            val next = arcs.coveringShorterArc(prev.arc, arc, ring)
            // Coverage only grows; a ribbon over ground already covered adds nothing and skips the
            // rest.
            val newUnbridged = next.length - arcs.length
            if (newUnbridged > 0.0) {
                val countingIndex = countingBridgeIndex
                // Only the fix that closed a counting bridge charges that bridge to the block;
                // later fixes chain normally.
                if (countingIndex != null && index == countingIndex) {
                    val requested = setOf(index)
                    if (!charge(requested, block.id)) {
                        // The bridge can't be afforded: this block's loops
                        // start from here and the ribbon earns nothing.
                        legStartIndexByBlock[block.id] = index
                        continue
                    }
                    bridgedArcByBlock[block.id] = (bridgedArcByBlock[block.id] ?: 0.0) + newUnbridged
                }
                coveredArcsByBlock[block.id] = next
                // An edge counts as covered once enough of its length is.
                val nextEdges = (0 until ring.edgeCount).filter { edge ->
                    val from = ring.cumulative[edge]
                    val to = ring.cumulative[edge + 1]
                    // Example: a 20 m edge counts once 10 m of it is covered. Zero-length edges
                    // never count.
                    to > from && next.lengthWithin(from, to) >= edgeCoveredFraction * (to - from)
                }.toSet()
                if (nextEdges != (edges[block.id] ?: emptySet<Int>())) {
                    edges[block.id] = nextEdges
                    contributions[block.id] = nextEdges.size
                }
                // Once encircled, a block's heat stays at 100 and coverage no longer lowers or
                // raises it.
                if (block.id !in encircled) {
                    heat[block.id] = fullOutlineHeat * minOf(1.0, next.length / ring.perimeter)
                }
            }
        }

        // Closed-loop detection — first crossing wins, no farming.
        for (event in EncirclementDetector.detect(trail, cityBlocks, encircled, cumulativePath, loopGeometryByBlock, legStartIndex)) {
            // Example: trail of 50 fixes, loop polygon of 12 points, so the loop starts at index
            // 38.
            val loopStart = trail.size - event.loopPolygon.size
            val legStart = legStartIndexByBlock[event.blockId]
            if (legStart != null && loopStart < legStart) continue
            val countedBridges = countingBridgesInLoop(loopStart)
            // If the bridges inside the loop can't be afforded, the block is not marked and a
            // later loop may still encircle it.
            if (!charge(countedBridges, event.blockId)) continue
            encircled.add(event.blockId)
            heat[event.blockId] = 100.0
            recentEvents.add(event)
            // Oldest events are dropped first, keeping at most 10.
            while (recentEvents.size > capacityForRecentEvents) recentEvents.removeAt(0)
        }
    }

    /**
     * Bridges already charged to the block are not charged twice: the union is tested, so
     * re-requesting a credited index costs nothing.
     */
    private fun charge(requested: Set<Int>, blockId: String): Boolean {
        // An empty request always succeeds and records nothing.
        if (requested.isEmpty()) return true
        val credited = creditedBridgesByBlock[blockId].orEmpty()
        val proposed = credited + requested
        if (!RunBridge.affords(proposed.size)) return false
        creditedBridgesByBlock[blockId] = proposed
        return true
    }

    // Distance is chained between smoothed positions (a moving mean of the
    // last five fixes), so raw jitter between consecutive fixes isn't banked.
    private fun smoothedPosition(): Coordinate? {
        if (recentFixes.isEmpty()) return null
        return Coordinate(
            latitude = recentFixes.sumOf { it.latitude } / recentFixes.size,
            longitude = recentFixes.sumOf { it.longitude } / recentFixes.size
        )
    }

    private fun accumulateDistance(fix: Coordinate, speed: Double?) {
        recentFixes.add(fix)
        // The window holds the last five fixes.
        if (recentFixes.size > distanceSmoothingFixes) recentFixes.removeAt(0)
        val smooth = smoothedPosition() ?: return
        // The first smoothed position only sets the anchor; no distance is added.
        val anchor = distanceAnchor ?: run {
            distanceAnchor = smooth
            return
        }
        val segment = AdjacencyDetector.haversineMeters(anchor, smooth)
        // A fix with no speed, or at 0.5 m/s or faster, resets the count; five slow fixes in a row
        // make the run settled.
        stationaryFixes = if (speed != null && speed < stationarySpeedMps) stationaryFixes + 1 else 0
        // While settled, segments shorter than the leash aren't trusted as movement.
        if (isSettled() && segment < stationaryLeashMeters) return
        // Example: not settled, a 4 m segment is held back and the anchor stays put, so it can add
        // up with later movement.
        if (segment < distanceStepMeters) return
        distanceMeters += segment
        distanceAnchor = smooth
    }

    fun finish(atMs: Long = System.currentTimeMillis()) {
        endedAtMs = atMs
        // Closes an open pause as a gap ending at the finish time.
        resume(atMs)
        trace.closeRun(track.raw.lastOrNull())
        val anchor = distanceAnchor ?: return
        val tail = trail.lastOrNull() ?: return
        val smooth = smoothedPosition() ?: return
        // Same settling rule as the live path: a settled run ends at its
        // smoothed position and only beyond the leash adds distance.
        val settledTail = if (isSettled()) smooth else tail.coordinate
        val segment = AdjacencyDetector.haversineMeters(anchor, settledTail)
        val threshold = if (isSettled()) stationaryLeashMeters else distanceStepMeters
        if (segment >= threshold) distanceMeters += segment
        // Moving the anchor to the tail means a second finish adds nothing.
        distanceAnchor = settledTail
        recentFixes.clear()
        recentFixes.add(settledTail)
    }

    fun durations(nowMs: Long): RunDurations =
        RunDurations.between(runStartedAtMs, max(nowMs, runStartedAtMs), gapList, pausedSinceMs)

    val runEndedAtMs: Long
        get() {
            val lastRawTimestamp = rawTrail.lastOrNull()?.timestampMs ?: runStartedAtMs
            // A gap can end after the last raw fix, for example a stop followed by a continue with
            // no new fixes.
            return max(lastRawTimestamp, gapList.maxOfOrNull { it.toMs } ?: lastRawTimestamp)
        }

    val finalDurations: RunDurations
        get() = durations(runEndedAtMs)

    fun addBlocks(blocks: List<Block>) {
        // A block whose id is already known keeps its current outline; only new ids are appended.
        val knownIds = cityBlocks.mapTo(HashSet()) { it.id }
        val additions = blocks.filter { it.id !in knownIds }
        if (additions.isNotEmpty()) cityBlocks = cityBlocks + additions
    }

    fun replaceBlocks(blocks: List<Block>) {
        // All per-block state is pruned to the new ids. Rings and loop geometry are dropped for
        // every block, since a kept id may carry a new boundary.
        cityBlocks = blocks.distinctBy { it.id }
        val ids = cityBlocks.mapTo(HashSet()) { it.id }
        heat.keys.retainAll(ids)
        edges.keys.retainAll(ids)
        contributions.keys.retainAll(ids)
        coveredArcsByBlock.keys.retainAll(ids)
        lastRingFixByBlock.keys.retainAll(ids)
        bridgedArcByBlock.keys.retainAll(ids)
        creditedBridgesByBlock.keys.retainAll(ids)
        legStartIndexByBlock.keys.retainAll(ids)
        ringsByBlock.clear()
        loopGeometryByBlock.clear()
        encircled.retainAll(ids)
        recentEvents.removeAll { it.blockId !in ids }
    }

    // Derived from `coveredArcsByBlock` whenever a block's coverage grows (see `score`).
    private val edges = HashMap<String, Set<Int>>()
    private val contributions = HashMap<String, Int>()

    private class RingFix(val arc: Double, val sampleIndex: Int, val coordinate: Coordinate)
}
