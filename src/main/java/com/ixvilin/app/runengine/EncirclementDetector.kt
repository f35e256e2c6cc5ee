/*
 * Detects GPS loops that close around map blocks. detect treats the latest sample as the loop end
 * and finds earlier samples that came back within closeDistanceMeters of it. It closes each such
 * stretch into a polygon and fires an event for every not-yet-encircled block whose interior point
 * lies inside a loop long and large enough for that block. Block thresholds, bounding box and
 * interior point come from requiredLoop and interiorPoint, are held in BlockLoopGeometry and are
 * cached per block id in the caller's map.
 */
package com.ixvilin.app.runengine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

object EncirclementDetector {
    /**
     * A start sample closes a loop when it lies within this distance of the latest sample.
     */
    const val closeDistanceMeters: Double = 20.0
    /**
     * Each start lies at least this many samples before the end, so a loop spans at least this
     * many plus one samples.
     */
    const val minLoopSampleCount: Int = 12
    const val minLoopPathMeters: Double = 60.0
    const val minLoopPerimeterFraction: Double = 0.8
    const val minLoopAreaFraction: Double = 0.5

    // 围占内圈到边界的安全距离
    const val runnerInsetMeters: Double = 10.0

    /**
     * Returns events in candidateBlocks order. The geometry map is filled as a side effect, so
     * reusing it across calls skips recomputing a block. cumulativePath must be built from this
     * same trail.
     */
    fun detect(
        trail: List<LocationSample>,
        candidateBlocks: List<Block>,
        alreadyEncircled: Set<String>,
        cumulativePath: List<Double> = EncirclementDetector.cumulativePath(trail),
        geometry: MutableMap<String, BlockLoopGeometry> = HashMap(),
        fromIndex: Int = 0
    ): List<EncirclementEvent> {
        if (trail.size < minLoopSampleCount || candidateBlocks.isEmpty()) return emptyList()
        require(cumulativePath.size == trail.size) {
            "cumulativePath must cover the trail"
        }
        val endIndex = trail.lastIndex
        val end = trail[endIndex]
        val endPath = cumulativePath[endIndex]
        val lastStartIndex = endIndex - minLoopSampleCount
        val firstStartIndex = maxOf(0, fromIndex)
        if (lastStartIndex < firstStartIndex) return emptyList()

        val closeStarts = ArrayList<Int>()
        var wasClose = false
        for (index in firstStartIndex..lastStartIndex) {
            // cumulativePath never decreases, so once the path from here to the end is under
            // minLoopPathMeters, every later start is shorter too.
            if (endPath - cumulativePath[index] < minLoopPathMeters) break
            val isClose = AdjacencyDetector.haversineMeters(trail[index].coordinate, end.coordinate) <=
                closeDistanceMeters
            // Only the first index of each run of close samples becomes a start: close flags at 3,
            // 4, 5 and 9 give starts 3 and 9.
            if (isClose && !wasClose) closeStarts.add(index)
            wasClose = isClose
        }
        if (closeStarts.isEmpty()) return emptyList()

        val loops = closeStarts.map { startIndex ->
            val polygon = loopPolygonAsBoundary(trail.subList(startIndex, trail.size))
            LoopCandidate(
                startIndex = startIndex,
                polygon = polygon,
                pathMeters = endPath - cumulativePath[startIndex],
                areaSquareMeters = abs(signedAreaSquareMeters(polygon))
            )
        }
        // Later loops use suffixes of this loop's samples, so its bounding box covers every loop
        // and blocks outside it can be skipped.
        val firstExcluded = loops[0].polygon
        val excludedSouth = firstExcluded.minOf { it.latitude }
        val excludedNorth = firstExcluded.maxOf { it.latitude }
        val excludedWest = firstExcluded.minOf { it.longitude }
        val excludedEast = firstExcluded.maxOf { it.longitude }

        return buildList {
            for (block in candidateBlocks) {
                if (block.id in alreadyEncircled) continue
                val blockGeometry = geometry.getOrPut(block.id) { BlockLoopGeometry(block) }
                if (blockGeometry.south > excludedNorth || blockGeometry.north < excludedSouth ||
                    blockGeometry.west > excludedEast || blockGeometry.east < excludedWest
                ) continue
                val requiredPath = blockGeometry.requiredPathMeters
                val requiredArea = blockGeometry.requiredAreaSquareMeters
                // Loops are in start order, so the longest qualifying loop wins.
                val closedLoop = loops.firstOrNull { loop ->
                    loop.pathMeters >= requiredPath &&
                        loop.areaSquareMeters >= requiredArea &&
                        polygonContains(blockGeometry.interior, loop.polygon)
                } ?: continue
                add(
                    EncirclementEvent(
                        blockId = block.id,
                        firedAtMs = end.timestampMs,
                        loopPolygon = trail.subList(closedLoop.startIndex, trail.size).toList()
                    )
                )
            }
        }
    }

    /**
     * The path threshold is the perimeter less eight insets and the area threshold is the area
     * less perimeter times inset; each is floored at 20% and then scaled by the fractions. For a
     * 100 m square, perimeter 400 and area 10000 give max(320, 80) × 0.8 = 256 m and max(6000,
     * 2000) × 0.5 = 3000 m².
     */
    fun requiredLoop(block: Block): Pair<Double, Double> {
        val perimeter = HeatCalculator.perimeterMeters(block)
        val area = abs(signedAreaSquareMeters(block.boundary))
        val requiredPath = max(
            perimeter - 8 * runnerInsetMeters,
            perimeter * 0.2
        )
        val requiredArea = max(
            area - perimeter * runnerInsetMeters,
            area * 0.2
        )
        return requiredPath * minLoopPerimeterFraction to
            requiredArea * minLoopAreaFraction
    }

    /**
     * Prefix sums of haversine steps starting at 0.0, so the path between samples i and j is
     * path[j] minus path[i].
     */
    fun cumulativePath(trail: List<LocationSample>): List<Double> {
        val path = ArrayList<Double>(trail.size)
        for (index in trail.indices) {
            path.add(if (index == 0) 0.0 else path[index - 1] + stepMeters(trail[index - 1], trail[index]))
        }
        return path
    }

    fun stepMeters(a: LocationSample, b: LocationSample): Double =
        AdjacencyDetector.haversineMeters(a.coordinate, b.coordinate)

    /**
     * Shoelace area of a closed ring projected to local meters around its first vertex, with
     * longitude scaled by the cosine of that latitude. It adds no closing edge, and rings under
     * four entries give 0. The result is positive when counterclockwise.
     */
    fun signedAreaSquareMeters(ring: List<Coordinate>): Double {
        if (ring.size < 4) return 0.0
        val ref = ring[0]
        val metersPerDegreeLon = cos(ref.latitude * PI / 180) * 111412.84
        fun mx(c: Coordinate) = (c.longitude - ref.longitude) * metersPerDegreeLon
        fun my(c: Coordinate) = (c.latitude - ref.latitude) * 111132.92
        var sum = 0.0
        for (i in 0 until ring.size - 1) {
            sum += mx(ring[i]) * my(ring[i + 1]) - mx(ring[i + 1]) * my(ring[i])
        }
        return sum / 2.0
    }

    /**
     * Candidates are the vertex centroid if it is inside, plus midpoints of inside spans on nine
     * horizontal lines at 10% to 90% of the latitude range; the candidate farthest from any edge
     * wins. Expects a closed ring.
     */
    fun interiorPoint(boundary: List<Coordinate>): Coordinate {
        if (boundary.size <= 1) return Coordinate(0.0, 0.0)
        val coords = boundary.dropLast(1)
        val centroid = Coordinate(
            coords.sumOf { it.latitude } / coords.size,
            coords.sumOf { it.longitude } / coords.size
        )
        val candidates = mutableListOf<Coordinate>()
        if (polygonContains(centroid, boundary)) candidates.add(centroid)

        val minLat = coords.minOf { it.latitude }
        val maxLat = coords.maxOf { it.latitude }
        for (step in 1..9) {
            val lat = minLat + (maxLat - minLat) * step / 10.0
            val intersections = mutableListOf<Double>()
            for (i in 0 until boundary.size - 1) {
                val a = boundary[i]
                val b = boundary[i + 1]
                if ((a.latitude > lat) == (b.latitude > lat)) continue
                val fraction = (lat - a.latitude) / (b.latitude - a.latitude)
                intersections.add(a.longitude + fraction * (b.longitude - a.longitude))
            }
            intersections.sort()
            // Sorted crossings pair up as entry and exit, so each midpoint lies inside; an odd
            // leftover crossing is dropped.
            for (pair in 0 until intersections.size - 1 step 2) {
                val lon = (intersections[pair] + intersections[pair + 1]) / 2.0
                candidates.add(Coordinate(lat, lon))
            }
        }
        // Prefer the candidate farthest from the boundary; fall back to the centroid.
        return candidates.maxByOrNull { candidate ->
            (0 until boundary.size - 1).minOf { index ->
                AdjacencyDetector.distanceFromPointToSegmentMeters(
                    candidate,
                    boundary[index],
                    boundary[index + 1]
                )
            }
        } ?: centroid
    }

    /**
     * Area and containment only walk consecutive pairs and need at least four entries, so the ring
     * must be closed explicitly.
     */
    private fun loopPolygonAsBoundary(samples: List<LocationSample>): MutableList<Coordinate> =
        samples.mapTo(mutableListOf()) { it.coordinate }.apply {
            if (isNotEmpty()) add(first()) // GPS 只会近闭合；这里只关闭用于面积与包含判定的临时多边形
        }

    private class LoopCandidate(
        val startIndex: Int,
        val polygon: List<Coordinate>,
        val pathMeters: Double,
        val areaSquareMeters: Double
    )

    class BlockLoopGeometry(block: Block) {
        val interior: Coordinate = interiorPoint(block.boundary)
        val south: Double = block.boundary.minOf { it.latitude }
        val north: Double = block.boundary.maxOf { it.latitude }
        val west: Double = block.boundary.minOf { it.longitude }
        val east: Double = block.boundary.maxOf { it.longitude }
        val requiredPathMeters: Double
        val requiredAreaSquareMeters: Double

        init {
            val (pathMeters, areaSquareMeters) = requiredLoop(block)
            requiredPathMeters = pathMeters
            requiredAreaSquareMeters = areaSquareMeters
        }
    }
}
