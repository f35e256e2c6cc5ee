package com.ixvilin.app.map

/**
 * Layer and source IDs for the interactive idle map.
 */
object IdleMapLayer {
    /** GeoJSON source id for the block polygons. */
    const val source = "ixvilin-blocks"
    /** Fill layer for blocks without an owner. */
    const val fillUnowned = "ixvilin-blocks-fill-unowned"
    /** Fill layer for owned blocks. */
    const val fillOwned = "ixvilin-blocks-fill-owned"
    /** Solid block outlines. */
    const val lineSolid = "ixvilin-blocks-line"
    /** Outline layer for contested blocks. */
    const val lineContested = "ixvilin-blocks-line-contested"
    /** Hatch overlay layer, patterned per feature by its [HatchSprite] name. */
    const val fillHatch = "ixvilin-blocks-hatch"
    /**
     * Opacity on a 0..1 scale; 0.5 draws contested bars at half strength.
     */
    const val contestedBarOpacity = 0.5

    /** Source and layers for pending claims. */
    const val claimSource = "ixvilin-pending-claims"
    /**
     * Fill and line layers both draw from [claimSource].
     */
    const val claimFill = "ixvilin-pending-claims-fill"
    const val claimLine = "ixvilin-pending-claims-line"
    /**
     * Separate from [fillHatch] so contested hatching can be styled on its own.
     */
    const val fillHatchContested = "ixvilin-blocks-hatch-contested"
}
