package com.ixvilin.app.runengine

/**
 * Per-block outcome of a run, derived from [RunSession.optimisticHeat] and the
 * encirclement set.
 */
data class RunBlockResult(
    val blockId: String,
    val name: String?,
    val heat: Double,
    val isEncircled: Boolean,
    val boundary: List<Coordinate>,
) {
    /** True for a closed ring of at least four points. */
    val hasDrawableBoundary: Boolean
        get() = boundary.size >= 4 && boundary.first() == boundary.last()

    companion object {
        /**
         * Null when the block has no heat and is not encircled.
         */
        fun of(block: Block, heat: Double, isEncircled: Boolean): RunBlockResult? {
            // Encircled blocks are kept even with zero or negative heat.
            if (heat <= 0.0 && !isEncircled) return null
            return RunBlockResult(
                blockId = block.id,
                name = block.name,
                // An encircled block shows full heat.
                heat = if (isEncircled) 100.0 else heat,
                isEncircled = isEncircled,
                boundary = block.boundary,
            )
        }

        // Blocks absent from optimisticHeat count as zero heat. Encircled blocks come first, then
        // the hottest, with ties broken by blockId so the order is stable.
        fun results(session: RunSession): List<RunBlockResult> =
            session.cityBlocks.mapNotNull { block ->
                of(
                    block = block,
                    heat = session.optimisticHeat[block.id] ?: 0.0,
                    isEncircled = block.id in session.encircledBlockIds,
                )
            }.sortedWith(
                compareByDescending<RunBlockResult> { it.isEncircled }
                    .thenByDescending { it.heat }
                    .thenBy { it.blockId },
            )
    }
}
