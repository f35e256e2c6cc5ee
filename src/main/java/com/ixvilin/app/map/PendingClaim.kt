package com.ixvilin.app.map

import com.ixvilin.app.runengine.Coordinate

/**
 * A block encircled by a recent run, shown on the map as a pending claim.
 * Display-only.
 */
data class PendingClaim(
    val blockId: String,
    val name: String?,
    val boundary: List<Coordinate>,
    val claimedAtMs: Long,
)
