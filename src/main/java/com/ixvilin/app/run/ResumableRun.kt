package com.ixvilin.app.run

import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.LocationSample
import com.ixvilin.app.runengine.RunGap

/** What "welcome back" needs: the run's trace plus the context it was in. */
data class ResumableRun(
    val clientRunId: String,
    val squadId: String?,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val samples: List<LocationSample>,
    /** Prior dark stretches in the trace. */
    val gaps: List<RunGap>,
    val serverRunId: String?,
    /** Why it stopped — an interrupted run was saved by recovery rather than by the runner. */
    val wasInterrupted: Boolean,
) {
    /**
     * Null when the trace is empty; the window check then gets no last position to compare
     * against.
     */
    val lastFix: Coordinate? get() = samples.lastOrNull()?.coordinate

    /** Whether the button may appear now, given where the runner stands. */
    fun isOffered(nowMs: Long, runnerAt: Coordinate?): Boolean =
        com.ixvilin.app.run.RunResumeWindow.isOffered(
            endedAtMs = endedAtMs,
            lastFix = lastFix,
            nowMs = nowMs,
            runnerAt = runnerAt,
        )
}
