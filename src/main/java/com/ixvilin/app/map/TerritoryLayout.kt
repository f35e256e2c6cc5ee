package com.ixvilin.app.map

import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Pure placement math for the owning-squad crests: cluster by true metre
 * proximity (not hex neighbours), anchor each cluster on the centroid of the
 * largest block (by shoelace area), rank by magnitude, cap the count, and
 * drop crests that collide on screen with a higher-ranked one.
 */
object TerritoryLayout {
    /** Centroid distance at or below which two blocks join one cluster. */
    const val clusterLinkMeters = 180.0

    /** Visible-crest cap. */
    const val maxCrests = 30

    /** Above this viewport latitude span no crests are shown. */
    const val maxLatitudeSpanForCrests = 0.021

    /** Minimum on-screen distance between two visible crest anchors. */
    const val collisionDiameterPoints = 44f

    /**
     * Ties on priority fall back to squad id, then anchor position, so equal crests keep a stable
     * order and the same one wins each collision.
     */
    private val ordering: Comparator<TerritoryCrestPlacement> =
        compareByDescending<TerritoryCrestPlacement> { it.displayPriority }
            .thenBy { it.squadId }
            .thenBy { it.anchor.latitude }
            .thenBy { it.anchor.longitude }

    /**
     * One placement per owner-cluster: cluster anchor = largest block's (by
     * [area]) centroid; magnitude = the cluster's summed block area.
     */
    fun placements(held: List<Pair<Block, String>>, mySquadId: String?): List<TerritoryCrestPlacement> =
        held
            .groupBy({ it.second }, { it.first })
            .flatMap { (owner, blocks) ->
                clusters(blocks).map { group ->
                    val anchor = centroid(group.maxBy { area(it) })
                    val summed = group.sumOf { area(it) }
                    // Only true when the owner equals mySquadId; a null mySquadId never matches.
                    TerritoryCrestPlacement(owner, anchor, summed, owner == mySquadId)
                }
            }
            .sortedWith(ordering)

    /** Transitive metre-link grouping of block centroids (union-find over input order). */
    fun clusters(blocks: List<Block>): List<List<Block>> {
        val parent = IntArray(blocks.size) { it }
        fun find(x: Int): Int {
            var i = x
            while (parent[i] != i) i = parent[i]
            return i
        }
        val centres = blocks.map { centroid(it) }
        for (i in blocks.indices) {
            for (j in i + 1 until blocks.size) {
                // Every pair is tested, so blocks join through any chain of links of 180 m or
                // less, not only direct ones.
                val linked = metres(centres[i], centres[j]) <= clusterLinkMeters
                if (linked) {
                    val (ri, rj) = find(i) to find(j)
                    if (ri != rj) parent[ri] = rj
                }
            }
        }
        // Blocks sharing a root form one cluster, ordered by their first block in the input.
        return blocks.indices.groupBy { find(it) }.values.map { group -> group.map { blocks[it] } }
    }

    /**
     * Ranked first, then culled: a crest is kept only if its screen point is
     * at least [collisionDiameterPoints] away from every crest kept before it.
     */
    fun visible(
        placements: List<TerritoryCrestPlacement>,
        region: MapViewport?,
        mapWidthPt: Float,
        mapHeightPt: Float,
    ): List<TerritoryCrestPlacement> {
        if (region == null || mapWidthPt <= 0f || mapHeightPt <= 0f) return emptyList()
        // 0.021 degrees of latitude is about 2.3 km (0.021 × 111,132 m).
        if (region.latitudeSpan > maxLatitudeSpanForCrests) return emptyList()
        val ptPerDegLat = mapHeightPt / region.latitudeSpan
        val ptPerDegLng = mapWidthPt / region.longitudeSpan
        val minGap = collisionDiameterPoints
        val kept = mutableListOf<Pair<TerritoryCrestPlacement, Pair<Float, Float>>>()
        // Sorted again here so culling never depends on the caller's order.
        for (placement in placements.sortedWith(ordering)) {
            // The cap counts kept crests, so culled ones use no slots.
            if (kept.size >= maxCrests) break
            val x = mapWidthPt / 2f +
                ((placement.anchor.longitude - region.center.longitude) * ptPerDegLng).toFloat()
            // Subtracted from the centre because screen y grows downward while latitude grows
            // north.
            val y = mapHeightPt / 2f +
                ((region.center.latitude - placement.anchor.latitude) * ptPerDegLat).toFloat()

            val collides = kept.any { (_, point) ->
                hypot((x - point.first).toDouble(), (y - point.second).toDouble()).toFloat() < minGap
            }
            if (!collides) kept.add(placement to (x to y))
        }
        return kept.map { it.first }
    }

    /** Arithmetic mean of the boundary coordinates, closing vertex excluded. */
    fun centroid(block: Block): Coordinate {
        // The boundary repeats its first vertex at the end; dropping it stops that vertex counting
        // twice.
        val vertices = block.boundary.dropLast(1)
        return Coordinate(
            latitude = vertices.sumOf { it.latitude } / vertices.size,
            longitude = vertices.sumOf { it.longitude } / vertices.size,
        )
    }

    /** Shoelace area in square metres (local equirectangular projection). */
    fun area(block: Block): Double {
        val vertices = block.boundary.dropLast(1)
        if (vertices.size < 3) return 0.0
        val mLat = 111_132.0
        // A degree of longitude shrinks with latitude: at 60°, cos is 0.5, so one degree is about
        // 55,660 m.
        val mLng = 111_320.0 * cos(centroid(block).latitude * PI / 180.0)
        var twice = 0.0
        for (i in vertices.indices) {
            val a = vertices[i]
            val b = vertices[(i + 1) % vertices.size]
            twice += a.longitude * mLng * b.latitude * mLat -
                b.longitude * mLng * a.latitude * mLat
        }
        // abs makes the result independent of winding direction.
        return abs(twice) / 2.0
    }

    /**
     * A flat approximation scaled at a's latitude, suited to short distances.
     */
    fun metres(a: Coordinate, b: Coordinate): Double =
        hypot(
            (a.latitude - b.latitude) * 111_132.0,
            (a.longitude - b.longitude) * 111_320.0 * cos(a.latitude * PI / 180.0),
        )
}
