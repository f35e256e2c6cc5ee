package com.ixvilin.app.map

import com.ixvilin.app.runengine.Coordinate

/** Flat styling props for one idle footprint. */
data class IdleBlockFeature(
    val blockId: String,
    val ring: List<Coordinate>,
    val fill: String,
    val fillAlpha: Double,
    val stroke: String,
    val strokeWidth: Double,
    val contested: Boolean,
    val owned: Boolean,
    val hatch: String?,
    val hatchAlpha: Double,
)
