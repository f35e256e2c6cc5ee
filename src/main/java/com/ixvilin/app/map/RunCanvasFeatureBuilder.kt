/*
 * Turns one run-canvas state into the lists a map layer draws, plus the runner, start and finish
 * points passed through from the state. build walks state.blocks three times: once to paint each
 * polygon, once to emit hatch bars for server-held blocks with a known owner squad, and once to
 * turn covered-edge indices into two-point segments. Trace lines come from frozenTrace, liveTail
 * and weakBridges. Squad colours for other owners come through the caller's tinctureFor lambda,
 * and pitchMeters goes unchanged to the hatch geometry.
 */
package com.ixvilin.app.map

import com.ixvilin.app.designsystem.DarkColors
import com.ixvilin.app.designsystem.toHex
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.designsystem.Tincture

/**
 * Projects a [RunCanvasState] into style-resolved map features: block polygons, hatch bars
 * for server-held blocks, covered block edges and the run trace lines.
 *
 * Own encircled blocks take the own tincture with a heavy outline; contested blocks swap the
 * line for the warn colour and dash; server-held blocks take their block tincture as outline.
 */
object RunCanvasFeatureBuilder {
    /**
     * A block missing from heat counts as zero heat, and one missing from ownership counts as
     * unowned, so it gets neither a dash, a held outline nor a hatch.
     */
    fun build(
        state: RunCanvasState,
        pitchMeters: Double,
        tinctureFor: (squadId: String) -> Tincture,
    ): RunCanvasFeatures {
        val blocks = state.blocks.map { block ->
            val heat = state.heat[block.id] ?: 0.0
            val own = block.id in state.encircled
            val owner = state.ownership[block.id]
            val ownerSquad = owner?.ownerSquadId
            val heldByServer = owner != null && owner.isHeldByServer
            val contested = owner != null && owner.isContested
            // Heat takes precedence over the owner's colour. Example: an unencircled block owned
            // by squad X with heat 0.4 is filled in the own tincture, while the same block at heat
            // 0 takes X's tincture.
            val paint = when {
                // Another squad's block without heat is painted in that squad's tincture.
                !own && heat <= 0.0 && ownerSquad != null -> tinctureFor(ownerSquad)
                else -> state.ownTincture
            }
            RunBlockFeature(
                blockId = block.id,
                ring = block.boundary,
                fill = paint.onDarkMap.toHex(),
                fillAlpha = when {
                    own -> AthleticDark.claimedFillOpacity
                    else -> AthleticDark.fillOpacity(heat)
                },
                stroke = when {
                    // The branch order sets precedence: an encircled block keeps the own outline
                    // even when contested or held, and a contested held block gets the warn colour
                    // rather than its paint.
                    own -> state.ownTincture.onDarkMap.toHex()
                    contested -> DarkColors.statusWarn.toHex()
                    heldByServer -> paint.onDarkMap.toHex()
                    else -> AthleticDark.streetLine.toHex()
                },
                strokeWidth = when {
                    own -> AthleticDark.claimedStrokeWidth.toDouble()
                    contested -> AthleticDark.contestedOutlineStrokeWidth.toDouble()
                    heldByServer -> AthleticDark.heldStrokeWidth.toDouble()
                    else -> AthleticDark.streetLineWidth.toDouble()
                },
                dashed = contested && !own,
            )
        }

        val lines = ArrayList<RunLineFeature>()
        // Server-held blocks get an interior hatch in the owner squad's tincture.
        state.blocks.forEach { block ->
            val owner = state.ownership[block.id]
            val ownerSquad = owner?.ownerSquadId
            if (owner != null && owner.isHeldByServer && ownerSquad != null) {
                val tincture = tinctureFor(ownerSquad)
                val own = block.id in state.encircled
                val heat = state.heat[block.id] ?: 0.0
                // The hatch drops to 0.30 on an unencircled block with positive heat and is 0.42
                // otherwise, including on encircled blocks.
                val opacity = if (!own && heat > 0.0) 0.30 else 0.42
                RunHatchGeometry.bars(
                    ring = block.boundary,
                    hatch = tincture.hatch,
                    pitchMeters = pitchMeters,
                ).forEach { bar ->
                    lines += RunLineFeature(bar, tincture.onDarkMap.toHex(), RunHatchGeometry.barWidth.toDouble(), opacity)
                }
            }
        }

        // The capacity covers every frozen segment, every weak bridge and the live tail. Segments
        // with fewer than two points are skipped.
        val traces = ArrayList<RunLineFeature>(state.frozenTrace.size + state.weakBridges.size + 1)
        val traceColor = MapColors.ownTrace.toHex()
        state.frozenTrace.forEach { seg ->
            if (seg.size >= 2) traces += RunLineFeature(seg, traceColor, AthleticDark.traceStrokeWidth.toDouble())
        }
        if (state.liveTail.size >= 2) {
            traces += RunLineFeature(state.liveTail, traceColor, AthleticDark.traceStrokeWidth.toDouble())
        }
        // Each weak bridge is a pair drawn as exactly one two-point line in the weak trace colour.
        state.weakBridges.forEach { (a, b) ->
            traces += RunLineFeature(
                listOf(a, b),
                MapColors.ownTraceWeak.toHex(),
                AthleticDark.traceStrokeWidth.toDouble(),
            )
        }

        // Covered edges, as two-point segments, in block order; out-of-range indices are skipped.
        val coveredEdgeSegments = state.blocks.flatMap { block ->
            val edges = state.coveredEdges[block.id] ?: emptyList()
            // Index i names the edge from boundary[i] to boundary[i+1], so valid indices run from
            // 0 to size minus 2. A five-point boundary accepts 0 through 3 and drops 4, and an
            // empty boundary drops every index.
            edges.mapNotNull { idx ->
                if (idx < 0 || idx >= block.boundary.size - 1) null
                else listOf(block.boundary[idx], block.boundary[idx + 1])
            }
        }

        // These arguments are positional, so their order must match the RunCanvasFeatures
        // constructor.
        return RunCanvasFeatures(
            blocks,
            lines,
            coveredEdgeSegments,
            traces,
            state.runner,
            state.start,
            state.finish,
        )
    }

}
