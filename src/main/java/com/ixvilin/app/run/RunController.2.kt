package com.ixvilin.app.run

import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.map.RunCanvasState
import com.ixvilin.app.runengine.RunSession
import com.ixvilin.app.runengine.TraceBridgeKind

/**
 * Snapshot for the map canvas. Heat, the encircled set and the contested edge lists are copied, so
 * later changes to the session do not alter a frame already built.
 */
internal fun RunSession.canvasState(): RunCanvasState {
    // Latest raw fix. It is null before any fix, which leaves the run position, accuracy and final
    // position null.
    val position = rawTrail.lastOrNull()
    return RunCanvasState(
        blocks = cityBlocks,
        heat = optimisticHeat.toMap(),
        encircled = encircledBlockIds.toSet(),
        contestedEdges = edgesCoveredByBlock.mapValues { it.value.toList() },
        slotStates = emptyMap(),
        localSlotStates = null,
        mountainsTincture = Tincture.Ember,
        traceChunks = trace.chunks.map { it.points },
        traceTail = trace.tail,
        weakSignalBridges = trace.bridges
            .filter { it.kind == TraceBridgeKind.weakSignal }
            .map { it.from to it.to },
        runPosition = position?.coordinate,
        runAccuracyM = position?.accuracyM,
        initialPositionTrail = rawTrail.firstOrNull()?.coordinate,
        finalPosition = if (endedAtMs != null) position?.coordinate else null,
        justEncircledBlockId = recentEncirclementEvents.lastOrNull()?.blockId,
        encirclementFlash = true
    )
}
