package com.ixvilin.app.map

import com.ixvilin.app.runengine.Coordinate

/**
 * One styled stroke: a polyline plus the colour, width and opacity it is drawn with.
 */
data class RunLineFeature(
    val line: List<Coordinate>,
    val color: String,
    val width: Double,
    val opacity: Double = 1.0,
)
