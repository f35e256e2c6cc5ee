/*
 * Converts network block DTOs into engine blocks, taking the polygon's first ring as the boundary
 * and dropping blocks that fail the closure check.
 */
package com.ixvilin.app.net

import com.ixvilin.app.net.dto.Block
import com.ixvilin.app.net.dto.GeoPolygon
import com.ixvilin.app.runengine.Block as EngineBlock
import com.ixvilin.app.runengine.Coordinate

/**
 * Positions are read as [longitude, latitude]; entries shorter than two are skipped, and an absent
 * first ring gives an empty list.
 */
fun GeoPolygon.outerRing(): List<Coordinate> =
    coordinates.firstOrNull().orEmpty().mapNotNull { position ->
        if (position.size < 2) null else Coordinate(latitude = position[1], longitude = position[0])
    }

// A block whose ring doesn't form a closed polygon is malformed and dropped.
fun Block.toEngineBlock(): EngineBlock? {
    val ring = geometry.outerRing()
    if (ring.size < 4 || ring.first() != ring.last()) return null
    return EngineBlock(
        id = runslotId,
        cityId = cityId,
        boundary = ring,
        name = name,
    )
}

fun List<Block>.toEngineBlocks(): List<EngineBlock> = mapNotNull { it.toEngineBlock() }
