/*
 * Holds one contested-block alert and builds its display title.
 */
package com.ixvilin.app.map

data class ContestedAlert(
    val runslotId: String,
    val challengerSquadId: String?,
    val contestEndsAtMs: Long?,
    val blockName: String? = null,
) {
    /**
     * Uses "Block <runslotId>" when blockName is null, e.g. "Block 7 is contested".
     */
    val title: String
        get() = "${blockName ?: "Block $runslotId"} is contested"
}
