package com.ixvilin.app.map

import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.net.dto.RunslotState
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate

/**
 * Render-ready projection of one run moment, consumed by the run canvas.
 *
 * - [runner] is null when the runner position is unknown.
 */
data class RunCanvasState(
    val blocks: List<Block>,
    val heat: Map<String, Double>,
    val encircled: Set<String>,
    val coveredEdges: Map<String, List<Int>>,
    val ownership: Map<String, RunslotState>,
    val ownSquadId: String?,
    val ownTincture: Tincture,
    val frozenTrace: List<List<Coordinate>>,
    val liveTail: List<Coordinate>,
    val weakBridges: List<Pair<Coordinate, Coordinate>>,
    val runner: Coordinate?,
    val runnerAccuracyM: Double?,
    val start: Coordinate?,
    val finish: Coordinate?,
    val celebratingBlockId: String?,
    val followRunner: Boolean
)
