/*
 * Filters the squad's runslots down to live contests, then counts them or turns the most urgent
 * one into a ContestedAlert. Both top and count use the same private filter, so a count and the
 * alert shown agree.
 */
package com.ixvilin.app.map

import com.ixvilin.app.net.dto.RunslotState

/** Pure helpers for contested-runslot alerts. */
object ContestedAlerts {
    /**
     * The earliest contest end wins, runslots with no end sort last, and runslotId breaks ties.
     * The sequence maps lazily, so nameOf runs only for the winner, and the result is null when
     * nothing is contested.
     */
    fun top(
        ownership: Map<String, OwnershipRow>,
        mySquadId: String?,
        nowMs: Long,
        nameOf: (String) -> String?,
    ): ContestedAlert? =
        contested(ownership, mySquadId, nowMs)
            .sortedWith(
                compareBy<RunslotState> { it.contestEndsAt?.toEpochMilli() ?: Long.MAX_VALUE }
                    .thenBy { it.runslotId },
            )
            .map { state ->
                ContestedAlert(
                    runslotId = state.runslotId,
                    challengerSquadId = state.challengerSquadId,
                    contestEndsAtMs = state.contestEndsAt?.toEpochMilli(),
                    blockName = nameOf(state.runslotId),
                )
            }
            .firstOrNull()

    /** How many of [mySquadId]'s runslots are contested at [nowMs], by the rule [top] picks from. */
    fun count(ownership: Map<String, OwnershipRow>, mySquadId: String?, nowMs: Long): Int =
        contested(ownership, mySquadId, nowMs).count()

    private fun contested(ownership: Map<String, OwnershipRow>, mySquadId: String?, nowMs: Long): Sequence<RunslotState> {
        // With no squad id, top returns null and count returns 0.
        val ownSquadId = mySquadId ?: return emptySequence()
        return ownership.values
            .asSequence()
            .map { it.state }
            .filter { state ->
                state.ownerSquadId == ownSquadId && state.typedState == ContestedState.Contested
            }
            .filter { state ->
                state.contestEndsAt ?: return@filter true
                state.contestEndsAt!!.toEpochMilli() > nowMs
            }
    }

    fun remainingTime(nowMs: Long, endsAtMs: Long): String {
        // For example, 5,430,000 ms is 5430 s, which gives 1h 30m left; past deadlines and
        // remainders under a minute both show 0m left.
        val totalSeconds = ((endsAtMs - nowMs) / 1_000L).coerceAtLeast(0L)
        if (totalSeconds <= 0L) return "0m left"
        val hours = totalSeconds / 3_600L
        val minutes = (totalSeconds % 3_600L) / 60L
        return if (hours > 0L) "${hours}h ${minutes}m left" else "${minutes}m left"
    }

    /**
     * A null challenger or end time drops that segment, for example giving "X pushing · tap to
     * defend".
     */
    fun subtitle(alert: ContestedAlert, nowMs: Long, challengerName: String?): String =
        listOfNotNull(
            (challengerName ?: alert.challengerSquadId)?.let { "$it pushing" },
            alert.contestEndsAtMs?.let { remainingTime(nowMs, it) },
            "tap to defend",
        ).joinToString(" · ")
}
