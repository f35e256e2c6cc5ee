/*
 * Per inflight run of the current owner, converts stored points to samples, discards runs too
 * short to score, replays the rest through a RunSession and saves the finished row before
 * requesting upload by id.
 */
package com.ixvilin.app.run

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunDao
import com.ixvilin.app.data.TelemetryLog
import com.ixvilin.app.data.toSample
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.Coordinate
import com.ixvilin.app.runengine.RunSession
import com.ixvilin.app.runengine.RunSummary
import com.ixvilin.app.runengine.RunTrack

/**
 * Rebuilds interrupted local runs by replaying their stored points, stores the result
 * and hands it to the uploader when one is present.
 */
class RunRecoveryCoordinator(
    private val dao: RunDao,
    private val uploader: RunUploader?,
    private val ownerUid: () -> String?,
    private val blocksAround: suspend (Coordinate) -> List<Block> = { emptyList() },
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * Thresholds used by recover: fewer scorable samples, or a shorter first-to-last span,
         * than these discards the run.
         */
        const val minimumScorablePoints = 2
        const val minimumRecordedMs = 3000L

        fun recoveryReason(telemetry: TelemetryLog) =
            "interrupted; ${telemetry.summary?.lastSeenText() ?: "no telemetry"}"
    }

    suspend fun recoverInterrupted(): List<RecoveredRun> =
        dao.withStatus("inflight", ownerUid()).mapNotNull { recover(it) }

    private suspend fun recover(run: LocalRun): RecoveredRun? {
        val samples = dao.points(run.clientRunId).map { it.toSample() }
        val first = samples.firstOrNull()
        val last = samples.lastOrNull()
        // Empty points fail here; samples at 1000 and 3500 ms span 2500 ms, under 3000, so that
        // run is discarded.
        if (first == null || last == null ||
            samples.count { RunTrack.isScorable(it) } < minimumScorablePoints ||
            last.timestampMs - first.timestampMs < minimumRecordedMs
        ) {
            dao.discard(run.clientRunId); return null
        }

        // Stored blocks win; otherwise they are looked up around the first sample, and the default
        // lookup gives none.
        val blocks = run.blocks.ifEmpty {
            blocksAround(Coordinate(first.latitude, first.longitude))
        }
        val session = RunSession(
            squadId = run.squadId.orEmpty(),
            cityBlocks = blocks,
            runId = run.clientRunId,
            startedAtMs = run.startedAtMs,
        )
        // Replay must run before the summary and before reading blocks, gaps and end time, which
        // all come from the replayed session.
        session.replay(samples, run.gaps)
        val summary = RunSummary.of(session)
        // A run without a telemetry summary gets the reason "interrupted; no telemetry" before
        // clamping.
        val recovered = run.finishedWith(
            summary = summary,
            blocks = session.cityBlocks,
            gaps = session.gaps,
            endedAtMs = session.runEndedAtMs,
        ).copy(
            recoveredAtMs = nowMs(),
            recoveryReason = LocalRun.clampRecoveryReason(recoveryReason(run.telemetry)),
        )
        dao.updateRun(recovered)
        uploader?.upload(run.clientRunId)
        return RecoveredRun(
            run.clientRunId, run.startedAtMs, summary.totalDistanceMeters,
            summary.durations.grossSeconds, summary.blocksTouched,
        )
    }
}
