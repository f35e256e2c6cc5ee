/*
 * Totals the local run list into the Profile all-time card values and leaves raids at zero.
 */
@file:JvmName("AllTimeStatsSumKt")

package com.ixvilin.app.profile

import com.ixvilin.app.data.LocalRun
import kotlin.math.max

fun List<LocalRun>.allTimeStats(): AllTimeStats {
    // Rejected runs count toward no total, and negative distances add nothing.
    val valid = filter { it.serverStatus != "rejected" }
    return AllTimeStats(
        totalRuns = valid.size,
        totalKilometers = valid.sumOf { max(0.0, it.distanceM) } / 1000.0,
        blocksClaimed = valid.sumOf { it.encircled.size },
        // Not computed from local runs.
        raidsTriggered = 0,
    )
}
