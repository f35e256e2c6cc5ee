package com.ixvilin.app.squad

import com.ixvilin.app.net.dto.SquadJoinRequest

/**
 * Declines a pending join request by deciding it with `approve = false`.
 * The call runs under `runCatching`, and a failure is not surfaced.
 */
internal class DecideRequestAction(
    private val onDecide: suspend (String, Boolean) -> Unit,
    private val request: SquadJoinRequest,
) {
    /**
     * Always declines; whether the call succeeds or fails, nothing is reported back to the caller.
     */
    suspend operator fun invoke() {
        // A failed decline is ignored here.
        runCatching { onDecide(request.id, false) }
    }
}
