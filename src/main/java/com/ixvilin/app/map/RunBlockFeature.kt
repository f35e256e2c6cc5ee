package com.ixvilin.app.map

import com.ixvilin.app.runengine.Coordinate

/** One block polygon with resolved paint. */
data class RunBlockFeature(
    val blockId: String,
    val ring: List<Coordinate>,
    val fill: String,
    val fillAlpha: Double,
    val stroke: String,
    val strokeWidth: Double,
    val dashed: Boolean,
)
