/*
 * Decides whether the blocks around the runner need reloading.
 */
package com.ixvilin.app.run

import com.ixvilin.app.map.MapViewport
import com.ixvilin.app.runengine.Coordinate

internal object RunPrepare {
    const val radiusMeters = 1_000
    const val reseedMeters = 750.0
    const val serverPatienceMs = 4_000L

    fun shouldReload(seed: Coordinate?, here: Coordinate, hasNoBlocks: Boolean): Boolean {
        // A missing seed or an empty block set forces a reload. Otherwise it reloads once the
        // runner is 750 m or more from the seed.
        if (seed == null || hasNoBlocks) return true
        return MapViewport.approximateMeters(seed, here) >= reseedMeters
    }
}
