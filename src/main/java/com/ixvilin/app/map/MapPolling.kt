package com.ixvilin.app.map

/**
 * Shared cadence / viewport constants for the interactive map.
 */
object MapPolling {
    /** Periodic poll interval (30 s). */
    const val pollIntervalMs: Long = 30_000L
    /** Debounce after camera movement. */
    const val debounceMs: Long = 400L
    /** Opening viewport span. */
    const val openingSpanDegrees: Double = 0.0108

    /**
     * Margin factor around the viewport used when fetching states.
     */
    const val statesViewportMargin: Double = 1.5
    /**
     * Caps the crest fetches started in one pass.
     */
    const val maxCrestFetchesPerPass: Int = 8

    /**
     * Roughly double the opening span of 0.0108 degrees.
     */
    const val fixViewportSpanDegrees: Double = 0.02

    /** Minimum gap between two non-forced refreshes. */
    const val minRefreshIntervalMs: Long = 15_000L

    /** Refresh when forced, never refreshed before, or the last refresh is at least [minRefreshIntervalMs] old. */
    fun shouldRefresh(lastAtMs: Long?, nowMs: Long, force: Boolean): Boolean =
        force || lastAtMs == null || nowMs - lastAtMs >= minRefreshIntervalMs
}
