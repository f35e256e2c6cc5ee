package com.ixvilin.app.run

import com.squareup.moshi.Types
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunDao
import com.ixvilin.app.data.RunJson
import com.ixvilin.app.data.toSample
import com.ixvilin.app.runengine.RunGap
import com.ixvilin.app.runengine.TraceBridgeKind

/**
 * Decides at the data layer which recently ended run, if any, may continue, and reopens
 * its durable record so the whole run keeps one identity.
 */
class ResumableRunStore(
    private val dao: RunDao,
    private val ownerUid: () -> String?,
) {
    /** The single run the button may act on, or null when nothing qualifies. */
    suspend fun resumableRun(nowMs: Long = System.currentTimeMillis()): ResumableRun? {
        // Returns the first qualifying row in the order the DAO gives, so at most one run is ever
        // offered.
        for (row in dao.recentlyEnded(ownerUid())) {
            // Rows with no end time are still open and never offered.
            val endedAt = row.endedAtMs ?: continue
            if (!isStructurallyResumable(row)) continue
            if (!com.ixvilin.app.run.RunResumeWindow.isInTime(endedAt, nowMs)) continue
            val samples = dao.points(row.clientRunId).map { it.toSample() }
            // A run with fewer than two stored fixes is passed over.
            if (samples.size < 2) continue
            // The window counts from whichever is later. For example, if the end was recorded at
            // 10:00:00 and the last fix at 10:00:03, it counts from 10:00:03.
            return ResumableRun(
                clientRunId = row.clientRunId,
                squadId = row.squadId,
                startedAtMs = row.startedAtMs,
                endedAtMs = maxOf(endedAt, samples.last().timestampMs),
                samples = samples,
                gaps = row.gaps,
                serverRunId = row.serverRunId,
                wasInterrupted = row.wasRecovered,
            )
        }
        return null
    }

    /**
     * Reopens [clientRunId] for appending and records the dark stretch between [stoppedAtMs]
     * and [resumedAtMs]. Returns false — touching nothing — when the row is missing or no
     * longer structurally resumable.
     */
    suspend fun reopen(clientRunId: String, resumedAtMs: Long, stoppedAtMs: Long): Boolean {
        val row = dao.run(clientRunId) ?: return false
        // Checked again because the row may have changed since it was offered. A reopened row is
        // "inflight", so a second reopen returns false.
        if (!isStructurallyResumable(row)) return false
        // Earlier gaps are kept, and this stretch is appended after them.
        val gaps = row.gaps + RunGap(TraceBridgeKind.resume, stoppedAtMs, resumedAtMs)
        dao.updateRun(
            row.copy(
                endedAtMs = null,
                gapsJson = if (gaps.isEmpty()) null else RunJson.moshi
                    .adapter<List<RunGap>>(Types.newParameterizedType(List::class.java, RunGap::class.java))
                    .toJson(gaps),
                status = "inflight",
                resumedAtMs = resumedAtMs,
                // A run the server already knows is pending a revision from the resume on;
                // otherwise the existing pending state is kept.
                revisionPendingSinceMs = if (row.serverRunId != null) resumedAtMs else row.revisionPendingSinceMs,
            ),
        )
        return true
    }

    companion object {
        fun isStructurallyResumable(run: LocalRun): Boolean =
            !run.isSkipped && (run.status == "uploading" || run.status == "validated")
    }
}
