package com.ixvilin.app.squad

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The strings on the squad-hub and roster screens, gathered so the screens
 * reword in one place.
 */
object SquadScreenCopy {
    // — Squad hub —
    const val invite = "Invite"

    const val members = "Members"

    const val startRun = "Start a run"

    const val inviteRunner = "Invite a runner"

    const val contested = "Contested"

    const val blocksHeld = "Blocks held"

    fun requestsToJoin(count: Int): String = SquadCopy.requestsPill(count) + " to join"

    // — Roster —
    const val roster = "Roster"

    const val rosterLoading = "Loading the roster…"

    const val rosterEmpty = "The server listed no members. Pull to refresh."

    /**
     * A roster row's subtitle: whether the row is you and when it joined,
     * joined into one line; a missing fact is omitted. A blocked row says
     * only how to unblock it.
     */
    fun rosterSubtitle(
        isYou: Boolean,
        isCaptain: Boolean,
        isBlocked: Boolean,
        joinedAt: Instant?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // Blocked takes precedence over every other flag, including isYou and isCaptain.
        if (isBlocked) return "Unblock in Settings"
        val parts = mutableListOf<String>()
        if (isYou) parts += "You"
        if (joinedAt != null) {
            // Day and short month, e.g. "24 Jun".
            val joinedDate =
                DateTimeFormatter
                    .ofPattern("d MMM", locale)
                    .format(joinedAt.atZone(zone))
            // Lowercase after "You" in the same line, e.g. "You · joined 24 Jun"; capitalised when
            // it leads the line.
            parts += if (isYou) "joined $joinedDate" else "Joined $joinedDate"
        }
        // With nothing else to say, the role stands in.
        val part =
            parts.ifEmpty {
                // The role appears only for a row that is not you and has no join time.
                listOf(if (isCaptain) "Captain" else "Member")
            }
        // One part gives it alone; two give "You · joined 24 Jun".
        return part.joinToString(" · ")
    }
}
