package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.Squad
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure logic and copy for the public squad screen.
 */
object SquadDetailRules {
    const val loading = "Finding the squad…"
    const val request = "Request to join"
    const val sending = "Sending…"
    const val rosterEmpty = "The server listed no members."
    const val failureTitle = "Couldn't reach this squad"
    const val failureBody = "The server didn't answer who they are. Nothing is lost — try again."

    /** How many roster members the preview shows. */
    const val rosterPreviewCount = 5

    /**
     * The one button at the bottom of a public squad. Own squad wins, then
     * membership elsewhere, then sending, pending, full, and finally a request.
     */
    fun action(
        squad: Squad,
        mySquadId: String?,
        mySquad: Squad?,
        hasPending: Boolean,
        isSending: Boolean,
    ): JoinAction = when {
        // Order matters. The own-squad check compares ids alone, so it wins even when mySquad
        // hasn't loaded. isSending comes before hasPending so an in-flight send shows as sending.
        mySquadId == squad.id -> JoinAction.OwnSquad
        mySquad != null -> JoinAction.InOtherSquad(mySquad.tag, mySquad.name)
        isSending -> JoinAction.Sending
        hasPending -> JoinAction.Pending
        squad.isFull -> JoinAction.Full
        else -> JoinAction.Request
    }

    /** "4/6" when the cap is known, the head count alone otherwise. */
    fun membersValue(count: Int?, cap: Int?): String {
        // With no head count this shows "—", even when the cap is known.
        val n = count ?: return "—"
        return if (cap == null) "$n" else "$n/$cap"
    }

    fun foundedValue(
        createdAt: Instant?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        if (createdAt == null) return "—"
        return DateTimeFormatter.ofPattern("MMM yyyy", locale).format(createdAt.atZone(zone)) ?: "—"
    }
}
