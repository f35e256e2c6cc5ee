/*
 * Tests how PendingClaims.resolve turns locally stored runs and polled block ownership into
 * claimed blocks, each paired with the start time of the run that claimed it. Every test run
 * encircles only b1, while its blocks JSON lists b1 and b2 on the same ring. A poll is one
 * ownership row for b1, stamped with the time it was read. The cases check which runs are recent
 * enough to count, that a run needs a squad, that the newest run wins, and which polls end a
 * claim.
 */
package com.ixvilin.app.map

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunJson
import com.ixvilin.app.net.dto.RunslotState
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import com.squareup.moshi.Types
import org.junit.Assert.assertEquals
import org.junit.Test

/** A block a recent squad run encircled shows as claimed until the server's ownership catches up. */
class PendingClaimsTest {
    private val ring = listOf(Coordinate(0.0, 0.0), Coordinate(0.0, 0.001), Coordinate(0.001, 0.001), Coordinate(0.0, 0.0))
    /**
     * Serialised with the app's own Moshi instance, so LocalRun stores the block list in the same
     * JSON form the app writes.
     */
    private val blocksJson = RunJson.moshi.adapter<List<Block>>(Types.newParameterizedType(List::class.java, Block::class.java))
        .toJson(listOf(Block("b1", "c", ring, "One"), Block("b2", "c", ring, "Two")))
    private val now = 10_000_000_000L

    /**
     * Each run ends ten minutes (600,000 ms) after it starts, so a poll at start + 700,000 comes
     * after the run has ended.
     */
    private fun run(startedAtMs: Long, serverStatus: String? = null, squadId: String? = "sq") = LocalRun(
        "r$startedAtMs", "me", squadId, startedAtMs, endedAtMs = startedAtMs + 600_000, status = "uploading",
        serverStatus = serverStatus, encircledJson = "[\"b1\"]", blocksJson = blocksJson,
    )

    /**
     * A null owner becomes a "neutral" row with no squad; any other owner becomes "held" by that
     * squad.
     */
    private fun poll(ownerSquad: String?, atMs: Long) = mapOf("b1" to OwnershipRow(RunslotState("b1", if (ownerSquad == null) "neutral" else "held", ownerSquad), atMs))

    private fun claims(runs: List<LocalRun>, ownership: Map<String, OwnershipRow> = emptyMap()) =
        PendingClaims.resolve(runs, ownership, now, "me").map { it.blockId to it.claimedAtMs }

    @Test
    fun onlyEncircledBlocksOfRecentSquadRunsAreClaimedAndTheNewestRunWins() {
        val start = now - 3_600_000
        // Two runs a minute apart both encircle b1, and only one pair comes back, carrying the
        // later start time.
        assertEquals(listOf("b1" to start), claims(listOf(run(start - 60_000), run(start))))
        // Eight days (691,200,000 ms) before now is too old to claim anything.
        assertEquals(emptyList<Any>(), claims(listOf(run(now - 8 * 86_400_000L))))
        assertEquals(emptyList<Any>(), claims(listOf(run(start, squadId = null))))
    }

    @Test
    fun aClaimEndsWithAnOwnedPollAfterTheStartOrAnyPollAfterTheEndOfASettledRun() {
        val start = now - 3_600_000
        // A poll showing the run's own squad holding b1, taken after the start, ends the claim.
        assertEquals(emptyList<Any>(), claims(listOf(run(start)), poll("sq", start + 1)))
        // The run has no server verdict yet, so a neutral poll after its end does not end the
        // claim.
        assertEquals(listOf("b1" to start), claims(listOf(run(start)), poll(null, start + 700_000)))
        assertEquals(emptyList<Any>(), claims(listOf(run(start, "rejected")), poll(null, start + 700_000)))
        // This validated run keeps its claim because the neutral poll at start + 1 comes before
        // the run's end.
        assertEquals(listOf("b1" to start), claims(listOf(run(start, "validated")), poll(null, start + 1)))
    }
}
