package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.SquadJoinRequest

/**
 * The captain's pending-requests surface.
 */
object RequestsCopy {
    const val title = "Requests"
    const val loading = "Checking who's asked…"
    const val accept = "Accept"
    const val declineIdle = "Decline"
    /**
     * Label while the decline is armed, until the second tap or disarmAfterMs runs out.
     */
    const val declineArmed = "Confirm"

    /**
     * Auto-disarm window for the two-tap decline, so declining a request
     * takes a second deliberate tap.
     */
    const val disarmAfterMs = 4_000L

    fun emptyMessage(squadName: String): String =
        "Runners find $squadName by browsing, or join straight away with your code."

    /**
     * The rows the captain sees: requests from blocked users are hidden.
     * Rows without a user id are kept.
     */
    fun visible(
        requests: List<SquadJoinRequest>,
        isBlocked: (userId: String) -> Boolean,
    ): List<SquadJoinRequest> =
        requests.filterNot { row ->
            val fromUserId = row.userId
            // A request with no user id can't be checked against the block list, so it stays
            // visible instead of being hidden.
            fromUserId != null && isBlocked(fromUserId)
        }
}
