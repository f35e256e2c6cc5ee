package com.ixvilin.app.run

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.data.RunStore
import com.ixvilin.app.data.toPoint
import com.ixvilin.app.runengine.LocationSample

/**
 * Write-behind recorder for an active run. The run row is written up front; position samples are
 * buffered and flushed by [flush] every [flushEverySamples] samples or once [flushEveryMs] has passed
 * since the last flush.
 */
class RunRecorder(
    private val dao: RunStore,
    private val clientRunId: String,
    private val ownerUid: String?,
    private val squadId: String?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    private val pending = mutableListOf<LocationSample>()
    // Zero until begin runs, so a record call before begin flushes at once.
    private var lastFlushMs = 0L

    /** Writes the run row up front so points always have a parent. */
    suspend fun begin(startedAtMs: Long) {
        lastFlushMs = nowMs()
        dao.insertRun(
            LocalRun(
                clientRunId,
                ownerUid,
                squadId,
                startedAtMs,
            )
        )
    }

    /** Buffers one sample; flushes when a batch point rolls around. */
    suspend fun record(sample: LocationSample) {
        pending.add(sample)
        val due = pending.size >= flushEverySamples || nowMs() - lastFlushMs >= flushEveryMs
        if (due) flush()
    }

    /** Flushes buffered samples into the store. No-op when nothing is pending. */
    suspend fun flush() {
        // The timer restarts on every flush call, even an empty one, so the 5 s window counts from
        // the last attempt.
        lastFlushMs = nowMs()
        if (pending.isEmpty()) return
        dao.insertPoints(pending.map { it.toPoint(clientRunId) })
        // Cleared only after the insert returns; if it throws, the samples stay buffered and go
        // out with the next flush.
        pending.clear()
    }

    companion object {
        const val flushEverySamples = 20
        const val flushEveryMs = 5_000L
    }
}
