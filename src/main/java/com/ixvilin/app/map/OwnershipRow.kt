package com.ixvilin.app.map

import com.ixvilin.app.net.dto.RunslotState

/**
 * One ownership row: the polled [state] of a runslot and [polledAtMs], the time it was polled.
 */
data class OwnershipRow(
    val state: RunslotState,
    val polledAtMs: Long,
)
