package com.ixvilin.app.profile

/**
 * The Profile "All time" card values, client-computed from the local run list.
 *
 *  - [totalRuns] — all saved runs except server-rejected ones.
 *  - [totalKilometers] — sum of those runs' distance, in km (m → km ÷ 1000).
 *  - [blocksClaimed] — blocks encircled by those runs, summed.
 *  - [raidsTriggered] — raids launched by this player.
 */
data class AllTimeStats(
    val totalRuns: Int,
    val totalKilometers: Double,
    val blocksClaimed: Int,
    val raidsTriggered: Int,
) {
    companion object {
        /**
         * This is also what allTimeStats() returns for an empty list.
         */
        val empty = AllTimeStats(0, 0.0, 0, 0)
    }
}
