package com.ixvilin.app.run

import com.ixvilin.app.data.RunStore
import com.ixvilin.app.designsystem.Tincture
import com.ixvilin.app.map.RunCanvasState
import com.ixvilin.app.runengine.AdjacencyDetector
import com.ixvilin.app.runengine.Block
import com.ixvilin.app.runengine.LocationSample
import com.ixvilin.app.runengine.RunSession
import com.ixvilin.app.runengine.RunSummary
import com.ixvilin.app.runengine.TraceBridgeKind

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns one live run: feeds incoming samples to a domain [RunSession], records
 * them with a [RunRecorder], and republishes a [RunState] for the UI once per
 * second (the 1 Hz timer) and on each incoming sample.
 *
 * The sample source, scope and clock are injected.
 */
class RunController(
    private val dao: RunStore,
    private val samples: (LocationAccuracyMode) -> Flow<LocationSample>,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(RunState())
    val state: StateFlow<RunState> = _state.asStateFlow()

    private var session: RunSession? = null
    private var recorder: RunRecorder? = null
    private var pump: Job? = null
    private var ticker: Job? = null

    /** The client run id of the active run, or null. */
    var clientRunId: String? = null
        private set

    /**
     * Starts a run unless one is already active. [squadId] may be null; it is
     * passed to the session as an empty string in that case.
     */
    fun start(squadId: String?, blocks: List<Block>, ownerUid: String?) {
        // A second start is ignored until finish clears the session. The client run id stays set
        // after finish until clear.
        if (session != null) return // single active run
        val id = UUID.randomUUID().toString().lowercase()
        val start = nowMs()
        val sess = RunSession(squadId.orEmpty(), blocks, id, start)
        val rec = RunRecorder(dao, id, ownerUid, squadId, nowMs)
        record(sess, rec) {
            // Begin completes before the first sample is collected, so record never runs before
            // the recorder has begun.
            rec.begin(start)
        }
    }

    /**
     * Continues [run], a recently ended run, under its own id: reopens its row in [store], replays
     * its stored fixes and records on after the dark stretch. False when nothing was reopened.
     */
    suspend fun continueRun(run: ResumableRun, store: ResumableRunStore): Boolean {
        if (session != null) return false
        val now = nowMs()
        if (!store.reopen(run.clientRunId, now, run.endedAtMs)) return false
        val row = dao.run(run.clientRunId) ?: return false
        val sess = RunSession(run.squadId.orEmpty(), row.blocks, run.clientRunId, run.startedAtMs)
        sess.replay(run.samples, run.gaps)
        sess.continueAfterEnd(run.endedAtMs, now)
        record(sess, RunRecorder(dao, run.clientRunId, row.ownerUid, run.squadId, nowMs)) {}
        publish(sess)
        return true
    }

    private fun record(sess: RunSession, rec: RunRecorder, begin: suspend () -> Unit) {
        session = sess
        recorder = rec
        clientRunId = sess.runId
        _state.value = RunState(phase = RunPhase.Running)

        pump = scope.launch {
            begin()
            samples(LocationAccuracyMode.Run).collect { s ->
                sess.ingest(s)
                // Samples taken while paused are not recorded.
                if (!sess.isPaused) rec.record(s)
                publish(sess)
            }
        }
        // 1 Hz clock tick keeps the moving/paused timers ticking even with no GPS.
        ticker = scope.launch {
            while (isActive) {
                delay(tickMs)
                publish(sess)
            }
        }
    }

    fun pause() {
        val sess = session ?: return
        sess.pause(nowMs())
        // The pause is applied at once, but the paused state is republished only after the flush
        // completes.
        scope.launch {
            recorder?.flush()
            publish(sess)
        }
    }

    fun resume() {
        val sess = session ?: return
        // Resume republishes at once, with no flush.
        sess.resume(nowMs())
        publish(sess)
    }

    fun flush() {
        scope.launch { recorder?.flush() }
    }

    /** Finishes the run, flushing and stamping the durable row. Returns the summary. */
    suspend fun finish(): RunSummary? {
        val sess = session ?: return null
        _state.value = _state.value.copy(phase = RunPhase.Finishing)
        // Both jobs are cancelled before the session is finished, so no late sample or tick can
        // ingest or publish after the finish, or overwrite the Finished phase below.
        pump?.cancel(); ticker?.cancel(); pump = null; ticker = null
        sess.finish(nowMs())
        // The flush runs after finish, so buffered samples reach the store before the durable row
        // is read and stamped.
        recorder?.flush()
        val summary = RunSummary.of(sess)
        clientRunId?.let { id ->
            dao.run(id)?.let { row ->
                dao.updateRun(
                    row.finishedWith(
                        summary = summary,
                        blocks = sess.cityBlocks,
                        gaps = sess.gaps,
                        endedAtMs = sess.runEndedAtMs,
                    ),
                )
            }
        }
        // Leave the visual-route finalized in _state for the completion dialog;
        // tear down the domain objects so a new run can start.
        session = null
        recorder = null
        _state.value = _state.value.copy(
            phase = RunPhase.Finished(summary),
            isPaused = false,
        )
        return summary
    }

    fun clear() {
        _state.value = RunState()
        clientRunId = null
    }

    private fun publish(s: RunSession) {
        val latest = s.trail.lastOrNull()
        // With an empty trail there are no adjacent blocks, so the current block name is null and
        // the heat is 0.0.
        val adjacent = latest?.let {
            AdjacencyDetector.blocksAdjacentTo(it, s.cityBlocks)
        } ?: emptyList()
        val adjIds = adjacent.map { it.id }
        val currentBlockId = RunHud.currentBlockId(adjIds, s.optimisticHeat, s.encircledBlockIds)
        // Publish copies the previous state, so the phase set by start or finish is kept.
        val prev = _state.value
        _state.value = prev.copy(
            distanceMeters = s.distanceMeters,
            durations = s.durations(nowMs()),
            isPaused = s.isPaused,
            pausedSinceMs = s.pausedSinceMs,
            currentBlockName = currentBlockId
                ?.let { id -> s.cityBlocks.firstOrNull { it.id == id }?.name },
            currentHeat = currentBlockId?.let { s.optimisticHeat[it] } ?: 0.0,
            hasFix = s.rawTrail.isNotEmpty(),
            encircledCount = s.encircledBlockIds.size,
            latestEvent = s.recentEncirclementEvents.lastOrNull(),
            canvas = s.canvasState(),
        )
    }

    companion object {
        /**
         * One tick per 1,000 ms gives the 1 Hz refresh.
         */
        const val tickMs: Long = 1_000
    }
}

/**
 * Snapshot for the map canvas. Heat, the encircled set and the covered edge lists are copied, so
 * later changes to the session do not alter a frame already built.
 */
internal fun RunSession.canvasState(): RunCanvasState {
    // Latest raw fix. It is null before any fix, which leaves the run position, accuracy and final
    // position null.
    val position = rawTrail.lastOrNull()
    return RunCanvasState(
        blocks = cityBlocks,
        heat = optimisticHeat.toMap(),
        encircled = encircledBlockIds.toSet(),
        coveredEdges = edgesCoveredByBlock.mapValues { it.value.toList() },
        ownership = emptyMap(),
        ownSquadId = null,
        ownTincture = Tincture.Ember,
        frozenTrace = trace.chunks.map { it.points },
        liveTail = trace.tail,
        weakBridges = trace.bridges
            .filter { it.kind == TraceBridgeKind.weakSignal }
            .map { it.from to it.to },
        runner = position?.coordinate,
        runnerAccuracyM = position?.accuracyM,
        start = rawTrail.firstOrNull()?.coordinate,
        finish = if (endedAtMs != null) position?.coordinate else null,
        celebratingBlockId = recentEncirclementEvents.lastOrNull()?.blockId,
        followRunner = true
    )
}
