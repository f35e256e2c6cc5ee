package com.ixvilin.app.map

/**
 * Per-feature property keys used when rendering block polygons.
 */
object BlockAttribute {
    /**
     * Keys must stay distinct, because two properties sharing a key would overwrite each other.
     */
    const val owned = "ow"

    const val stroke = "s"

    const val fill = "f"
    const val fillAlpha = "fa"

    const val hatched = "hz"
    const val hatch = "hp"
    const val hatchAlpha = "ha"
    const val strokeWidth = "sw"

    const val contested = "ct"
}
