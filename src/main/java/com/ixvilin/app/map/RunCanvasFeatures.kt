package com.ixvilin.app.map

import com.ixvilin.app.runengine.Coordinate

/**
 * Immutable, render-ready feature collections for the run canvas.
 *
 * All fields default to empty or null.
 */
data class RunCanvasFeatures(
    /** Block polygon features. */
    val blocks: List<RunBlockFeature> = emptyList(),
    /** Hatching line features. */
    val hatch: List<RunLineFeature> = emptyList(),
    /** Polyline arcs. */
    val arcs: List<List<Coordinate>> = emptyList(),
    /** Trace line features. */
    val trace: List<RunLineFeature> = emptyList(),
    /** Current runner position, or null when unknown. */
    val runner: Coordinate? = null,
    /** Start-label position. */
    val start: Coordinate? = null,
    /** Finish-label position. */
    val finish: Coordinate? = null
)
