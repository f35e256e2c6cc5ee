package com.ixvilin.app.runengine

/**
 * A chunk of live-capture GPS samples the on-device map may draw on screen.
 */
data class TraceChunk(
    val id: Int,
    val points: List<Coordinate>,
    val startsStrand: Boolean = false,
)
