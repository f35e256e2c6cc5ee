package com.ixvilin.app.run

import com.squareup.moshi.Types
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunJson
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.RunGap
import com.ixvilin.app.runengine.RunSummary

/**
 * Marks the run "uploading" with the summary totals. Empty encircled ids, route, gaps or involved
 * blocks are stored as null rather than an empty JSON list.
 */
internal fun LocalRun.finishedWith(summary: RunSummary, blocks: List<Block>, gaps: List<RunGap>, endedAtMs: Long): LocalRun {
    // Only blocks that have a block result are kept in the heat JSON and in the blocks JSON.
    val involved = summary.blockResults.map { it.blockId }.toHashSet()
    // peakHeat is the highest per-block heat, or 0.0 when there is none. skipReason uses the same
    // distance and gross seconds, so an 80 m run gets "too_short".
    return copy(
        status = "uploading",
        endedAtMs = endedAtMs,
        distanceM = summary.totalDistanceMeters,
        durationGrossS = summary.durations.grossSeconds,
        durationNetS = summary.durations.netSeconds,
        bridgedM = summary.bridgedMeters,
        peakHeat = summary.heatByBlock.values.maxOrNull() ?: 0.0,
        blocksTouched = summary.blocksTouched,
        encircledJson = summary.encircledBlocks.map { it.blockId }
            .takeIf { it.isNotEmpty() }
            ?.let { RunJson.moshi.adapter<List<String>>(Types.newParameterizedType(List::class.java, String::class.java)).toJson(it) },
        heatJson = RunJson.encodeHeat(summary.heatByBlock.filterKeys { it in involved }),
        polylineJson = summary.polyline.takeIf { it.isNotEmpty() }
            ?.let { RunJson.moshi.adapter<List<Coordinate>>(Types.newParameterizedType(List::class.java, Coordinate::class.java)).toJson(it) },
        gapsJson = gaps.takeIf { it.isNotEmpty() }
            ?.let { RunJson.moshi.adapter<List<RunGap>>(Types.newParameterizedType(List::class.java, RunGap::class.java)).toJson(it) },
        blocksJson = blocks.filter { it.id in involved }.takeIf { it.isNotEmpty() }
            ?.let { RunJson.moshi.adapter<List<Block>>(Types.newParameterizedType(List::class.java, Block::class.java)).toJson(it) },
        skipReason = RunJunkFilter.skipReason(summary.totalDistanceMeters, summary.durations.grossSeconds)
    )
}
