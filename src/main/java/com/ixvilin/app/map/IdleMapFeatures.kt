package com.ixvilin.app.map

import com.ixvilin.app.designsystem.toHex
import com.ixvilin.app.runengine.Block

/**
 * Pure mapping from server ownership rows to idle-map block features.
 *
 * Mapping rules:
 *  - Row with a non-null state → resolved through [BlockPolygonStyle.resolve].
 *  - Row with state null, or no entry in the ownership map at all → [BlockPolygonStyle.neutralFallback].
 */
object IdleMapFeatures {
    /**
     * Resolved facts for one pass: one feature per block, plus the blocks the server reports as held.
     */
    data class Resolved(
        val features: List<IdleBlockFeature>,
        /** Blocks the server reports as held, paired with their owner squad id. */
        val held: List<Pair<Block, String /* ownerSquadId */>>,
    )

    /** Flattens one block and its resolved style into a map feature. */
    fun feature(block: Block, style: BlockPolygonStyle): IdleBlockFeature =
        IdleBlockFeature(
            blockId = block.id,
            ring = block.boundary,
            fill = style.fillColor.toHex(),
            fillAlpha = style.fillOpacity,
            stroke = style.strokeColor.toHex(),
            strokeWidth = style.strokeWidth.toDouble(),
            contested = style.isContested,
            owned = style.construction == BlockPolygonStyle.Construction.Held || style.construction == BlockPolygonStyle.Construction.Brushed,
            hatch = style.hatch?.let { HatchSprite.name(style.tincture) },
            hatchAlpha = style.hatchOpacity,
        )

    /**
     * Yields exactly one feature per block, in input order; empty blocks give empty features and
     * held lists.
     */
    fun resolve(
        blocks: List<Block>,
        ownership: Map<String, OwnershipRow>,
        squads: SquadTinctureResolver,
    ): Resolved {
        // Presized because features always ends up with blocks.size entries.
        val features = ArrayList<IdleBlockFeature>(blocks.size)
        // Left unsized: only blocks with an owner id and server-held state are added.
        val held = ArrayList<Pair<Block, String>>()
        for (block in blocks) {
            val state = ownership[block.id]?.state
            // A missing row and a null state both fall back to neutral, so every block still
            // renders.
            val style = state?.let { BlockPolygonStyle.resolve(it, squads.mySquadId, squads::tincture) }
                ?: BlockPolygonStyle.neutralFallback
            features += feature(block, style)
            // Only blocks with a known owner that the server reports as held are collected.
            state?.ownerSquadId?.let { if (state.isHeldByServer) held += block to it }
        }
        return Resolved(features, held)
    }
}
