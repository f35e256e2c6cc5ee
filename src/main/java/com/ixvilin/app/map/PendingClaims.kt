package com.ixvilin.app.map

import com.ixvilin.app.data.LocalRun

/**
 * Derives "заявки" for the map from locally recorded runs vs cached block ownership.
 *
 * Only the first [runLimit] runs are looked at. A claim is shown for a block encircled by a
 * recent, squad-visible run when:
 *  - the block's owned-state poll is not newer than the run's start,
 *  - and, once the server has settled the run (validated or rejected), the block's ownership
 *    was not polled after the run ended.
 *
 * Per block the newest run wins. Display-only — nothing here mutates state.
 */
object PendingClaims {
    /** Runs that started longer ago than this are ignored. */
    const val windowDays = 7
    const val runLimit = 40

    fun resolve(
        runs: List<LocalRun>,
        ownership: Map<String, OwnershipRow>,
        nowMs: Long,
        ownerUid: String?,
    ): List<PendingClaim> {
        // Seven days is 604,800,000 ms. The 24L keeps the product in Long arithmetic.
        val windowStartMs = nowMs - windowDays * 24L * 60L * 60L * 1_000L
        val polledAll = ownership.mapValues { it.value.polledAtMs }
        val owned = ownership.filterValues { it.state.ownerSquadId != null }
        val polledOwned = owned.mapValues { it.value.polledAtMs }
        val claims = HashMap<String, PendingClaim>()
        // The run limit applies before filtering, so out-of-window or other-owner runs still use
        // up slots.
        val candidateRuns = runs
            .take(runLimit)
            .filter { run ->
                run.startedAtMs >= windowStartMs &&
                    (ownerUid == null || run.ownerUid == ownerUid) &&
                    run.isSquadVisible
            }
        for (run in candidateRuns) {
            val settled = run.serverStatus == "validated" ||
                run.serverStatus == "rejected"
            val endedAtMs = run.endedAtMs ?: run.startedAtMs
            val encircled = run.encircled.toSet()
            for (block in run.blocks) {
                if (block.id !in encircled) continue
                // A block with no owned poll counts as never polled, so it never skips the claim.
                if ((polledOwned[block.id] ?: Long.MIN_VALUE) > run.startedAtMs) continue
                // Once the run is settled, any later poll hides the claim, owned or not. A run
                // without an end time uses its start.
                if (settled && (polledAll[block.id] ?: Long.MIN_VALUE) > endedAtMs) continue
                val existing = claims[block.id]
                // An equal start time keeps the run seen first.
                if (existing != null && existing.claimedAtMs >= run.startedAtMs) continue
                claims[block.id] = PendingClaim(
                    blockId = block.id,
                    name = block.name,
                    boundary = block.boundary,
                    claimedAtMs = run.startedAtMs,
                )
            }
        }
        // The block id breaks ties, so the order does not depend on hash-map iteration.
        return claims.values.sortedWith(
            compareByDescending<PendingClaim> { it.claimedAtMs }.thenBy { it.blockId },
        )
    }
}
