package com.ixvilin.app.squad

import androidx.compose.runtime.MutableState

/**
 * Runs the leave action; a failure becomes the section's error message, and
 * the leaving and armed states are reset either way.
 */
internal class LeaveSquadRunner(
    private val onLeave: suspend () -> Unit,
    private val error: MutableState<String?>,
    private val leaving: MutableState<Boolean>,
    private val armed: MutableState<Boolean>,
) {
    suspend fun run() {
        // The resets below run after runCatching, so they happen on success and failure alike;
        // after a failure the error stays set while the button returns to its unarmed label.
        runCatching { onLeave() }
            .onFailure { error.value = SquadCopy.leaveMessage(it) }
        leaving.value = false
        armed.value = false
    }
}
