package com.ixvilin.app.map

/**
 * Copy and formatting helpers for the block-detail surface.
 */
object BlockDetail {
    /** The state pill text; null for the neutral state. */
    fun statePill(state: ContestedState): String? = when (state) {
        ContestedState.Contested -> "Contested"
        ContestedState.Held -> "Held"
        ContestedState.Neutral -> null
    }

    fun ownerSubtitle(isMine: Boolean): String =
        if (isMine) "Your squad holds this block" else "Holds this block"

    /** Countdown as h:mm:ss; null when the timer has lapsed or was never set. */
    fun countdown(endsAtMs: Long?, nowMs: Long): String? {
        val endsAt = endsAtMs ?: return null
        // Integer division drops partial seconds, so under one second left returns null. Hours are
        // not wrapped: 90000 s gives "25:00:00".
        val remaining = (endsAt - nowMs) / 1000
        if (remaining <= 0) return null
        return "%d:%02d:%02d".format(remaining / 3600, (remaining % 3600) / 60, remaining % 60)
    }

    const val loadPatienceMs = 10_000L

    /** A heat row's label: "You" for the viewer's squad, otherwise the display name or squad id. */
    fun heatLabel(squadId: String, mySquadId: String?, isOwner: Boolean, displayName: String?): String {
        val claim = if (isOwner) "owner" else "challenger"
        // A null mySquadId never matches, so the row never shows "You". Example output: "Alpha
        // (challenger)".
        val subject = if (squadId == mySquadId) "You" else (displayName ?: squadId)
        return "$subject ($claim)"
    }
}
