/*
 * Drives recorded runs through the real RunController, run store, uploader, sync and recovery
 * against a live stub backend. Each test signs up a new Firebase user and points the app at the
 * backend before the graph is read. Fixes are fed from the shared feed list through a flow, and a
 * test-owned clock stands in for time. record waits for the flow to set drained before finishing.
 * continuedRun builds on record to resume an uploaded run under the same id.
 */
package com.ixvilin.app.run

import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.net.dto.JoinByCodeRequest
import com.ixvilin.app.net.toEngineBlocks
import com.ixvilin.app.runengine.LocationSample
import com.ixvilin.app.runengine.TraceBridgeKind
import com.ixvilin.app.shell.AppGraph
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos

/** Recorded runs through the app's own controller, store, uploader, sync and recovery against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RunPipelineTest {
    /**
     * Reuses the port of a base URL set earlier when there is one; otherwise port 0 lets the
     * backend pick a free port.
     */
    private val backend = Backend().start(System.getProperty("ixvilin.baseUrl")?.let { java.net.URI(it).port }?.takeIf { it > 0 } ?: 0)
    /**
     * The SupervisorJob keeps one failed child from cancelling the controller's other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var graph: AppGraph
    /**
     * Starts 15 minutes in the past; the controller reads time only through nowMs, which returns
     * this value.
     */
    private var clock = System.currentTimeMillis() - 15 * 60_000

    @Before
    fun signUp() = runBlocking {
        // Set before the graph is read, so the app's API client targets this backend.
        System.setProperty("ixvilin.baseUrl", backend.baseUrl)
        FirebaseAuth.getInstance().signOut()
        // nanoTime makes each test's email address unique.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("run${System.nanoTime()}@mail.example", "secret1").await()
        graph = ApplicationProvider.getApplicationContext<IxvilinApplication>().graph
        graph.exchange.exchangeIfNeeded()
        // Gives runBlocking a Unit result, so JUnit sees a method that returns nothing.
        Unit
    }

    @After
    fun close() {
        scope.cancel()
        backend.stop()
    }

    /** Fixes every [stepM] metres round the square [halfM] metres from block B2's centre, one each [stepMs] from [startMs]. */
    private fun loop(startMs: Long = clock + 1_000, halfM: Double = 55.0, stepM: Double = 10.0, stepMs: Long = 1_500): List<LocationSample> {
        val corners = listOf(-halfM to -halfM, halfM to -halfM, halfM to halfM, -halfM to halfM, -halfM to -halfM)
        // With the defaults, n = 110 / 10 = 11 fixes per side, 45 in all, one every 1.5 s.
        val n = (2 * halfM / stepM).toInt()
        val pts = corners.zipWithNext().flatMap { (a, b) -> (0 until n).map { k -> a.first + (b.first - a.first) * k / n to a.second + (b.second - a.second) * k / n } } + corners.last()
        return pts.mapIndexed { i, (x, y) ->
            LocationSample(Backend.LAT + y / 111_320, Backend.LNG + x / (111_412.84 * cos(Math.toRadians(Backend.LAT))), startMs + i * stepMs, 4.0, 3.0)
        }
    }

    /**
     * Volatile because the flow runs on a Default thread while the test thread polls drained.
     */
    @Volatile private var feed: List<LocationSample> = emptyList()
    @Volatile private var drained = false
    /**
     * Each call to the location source replays the current feed and then sets drained.
     */
    private fun controller() = RunController(graph.runs, { flow { feed.forEach { emit(it) }; drained = true } }, scope, nowMs = { clock })

    /** Records [fixes] with a controller wired as AppGraph wires its own; [finish] ends the run. */
    private fun record(fixes: List<LocationSample>, squadId: String? = null, finish: Boolean = true): RunController = runBlocking {
        val controller = controller()
        feed = fixes
        drained = false
        // Loads the blocks within 1,000 m from the backend and converts them to engine blocks.
        val blocks = graph.api.blocksNear(Backend.LAT, Backend.LNG, 1_000).blocks.toEngineBlocks()
        // The start is stamped one second before the first fix.
        clock = fixes.first().timestampMs - 1_000
        controller.start(squadId, blocks, graph.auth.uid)
        while (!drained) Thread.sleep(20)
        // finish stamps the run's end at the last fix's time.
        clock = fixes.last().timestampMs
        if (finish) controller.finish()
        controller
    }

    private fun row(id: String) = runBlocking { graph.runs.run(id)!! }

    @Test
    fun aFinishedSquadLoopIsUploadedOnceAndCountedAfterSync() = runBlocking {
        val squad = graph.api.joinByCode(JoinByCodeRequest(Backend.INVITE_CODE)).squad.id
        val run = record(loop(), squadId = squad)
        val id = run.clientRunId!!
        val summary = (run.state.value.phase as RunPhase.Finished).summary
        assertEquals(1, summary.encircledBlocks.size)
        // The cast fails unless the first upload is Accepted.
        val first = graph.uploader.upload(id) as RunUploadOutcome.Accepted
        // The same run sent again is the server's duplicate: the first upload's id comes back.
        assertEquals(first, graph.uploader.upload(id))
        // Sync fetches the server's verdict into the local row.
        graph.runSync.sync()
        with(row(id)) {
            assertEquals("validated", status)
            assertEquals(true, countsForTerritory)
        }
    }

    @Test
    fun aRunShorterThan100MetresIsMarkedAndNeverSent() = runBlocking {
        // halfM 10 and stepM 2 give 10 steps per side; the first 12 fixes span 11 × 2 m = 22 m.
        val id = record(loop(halfM = 10.0, stepM = 2.0, stepMs = 7_000).take(12)).clientRunId!!
        assertEquals("too_short", row(id).skipReason)
        // A run that is too short is Deferred, not Rejected.
        assertTrue(graph.uploader.upload(id) is RunUploadOutcome.Deferred)
        graph.runSync.sync()
        assertNull(row(id).serverRunId)
        assertTrue(graph.api.myRuns(null).items.isEmpty())
    }

    @Test
    fun anInflightRunLeftByAKilledProcessIsRecoveredAtTheNextForeground() = runBlocking {
        val id = record(loop(stepMs = 2_000), finish = false).clientRunId!!
        // Recording stopped without finish, so the run's row stays "inflight".
        scope.cancel() // the process dies: the controller is gone, its row stays "inflight"
        graph.runForegroundHooks()
        with(row(id)) {
            assertNotNull(recoveredAtMs)
            assertTrue(recoveryReason!!.startsWith("interrupted"))
            // About one 440 m lap was recorded before the run was interrupted.
            assertTrue(distanceM > 300)
            assertNotNull(serverRunId)
        }
        assertTrue(graph.recovered.value!!.message.startsWith("Your run from"))
    }

    /** Records and uploads a loop, then continues it after a minute's gap and finishes; returns its id and first distance. */
    private fun continuedRun(): Pair<String, Double> = runBlocking {
        val run = record(loop())
        val id = run.clientRunId!!
        graph.uploader.upload(id)
        val before = row(id).distanceM
        // Clears the controller's finished state so it can take the run up again.
        run.clear()
        val store = ResumableRunStore(graph.runs) { graph.auth.uid }
        // A one-minute gap before continuing, which the run records as a resume bridge.
        clock += 60_000
        val more = loop()
        feed = more
        drained = false
        // resumableRun looks for a run that can be resumed at the current clock time, and
        // continueRun must accept it.
        assertTrue(run.continueRun(store.resumableRun(clock)!!, store))
        assertEquals("inflight", row(id).status)
        while (!drained) Thread.sleep(20)
        clock = more.last().timestampMs
        run.finish()
        with(row(id)) {
            assertTrue(distanceM > before)
            assertTrue(gaps.any { it.kind == TraceBridgeKind.resume })
            assertNotNull(revisionPendingSinceMs)
        }
        id to before
    }

    @Test
    fun aRecentlyEndedRunContinuesUnderItsOwnIdAfterAResumeGap() = runBlocking {
        val (id, before) = continuedRun()
        // Uploaded as the run tab does on finish: the revision under the same id reaches the server,
        // which judges the whole track.
        graph.uploader.upload(id)
        assertNull(row(id).revisionPendingSinceMs)
        with(graph.api.myRuns(null).items.single()) {
            assertEquals(row(id).serverRunId, this.id)
            assertEquals("validated", status)
            // Two laps: the revised track is more than 1.8 times the first upload.
            assertTrue(distanceM > 1.8 * before)
        }
    }

    @Test
    fun aContinuedRunWhoseUploadFailedIsSentAtTheNextSync() = runBlocking {
        val (id, before) = continuedRun()
        // With the backend stopped, the revision upload is Deferred; after a restart, sync sends
        // it.
        backend.stop()
        assertTrue(graph.uploader.upload(id) is RunUploadOutcome.Deferred)
        backend.start()
        graph.runSync.sync()
        assertNull(row(id).revisionPendingSinceMs)
        assertTrue(graph.api.myRuns(null).items.single().distanceM > 1.8 * before)
    }

    @Test
    fun uploadErrorsAreSortedIntoAcceptedDeferredAndRejected() {
        fun err(status: Int, code: String?, details: Map<String, Any?> = emptyMap()) = IxvilinError(status, code, null, details)
        assertEquals(RunUploadOutcome.Accepted("run-9"), RunUploader.classify(err(409, "run.duplicate_client_id", mapOf("run_id" to "run-9"))))
        // A duplicate without a run_id in its details cannot be settled, so it is deferred.
        assertTrue(RunUploader.classify(err(409, "run.duplicate_client_id")) is RunUploadOutcome.Deferred)
        assertEquals(RunUploadOutcome.Deferred("auth exchange required"), RunUploader.classify(err(403, "auth.exchange_required")))
        assertTrue(RunUploader.classify(err(503, null)) is RunUploadOutcome.Deferred)
        assertEquals(RunUploadOutcome.Deferred("server wants a squad"), RunUploader.classify(err(400, "run.squad_missing")))
        // Only the invalid-track case is Rejected; the other statuses and the IOException are
        // Deferred, or Accepted when the duplicate carries a run_id.
        assertEquals(RunUploadOutcome.Rejected("run.track_invalid"), RunUploader.classify(err(400, "run.track_invalid")))
        assertTrue(RunUploader.classify(java.io.IOException("offline")) is RunUploadOutcome.Deferred)
    }
}
