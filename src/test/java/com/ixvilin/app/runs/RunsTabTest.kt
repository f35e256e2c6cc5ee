/*
 * End-to-end checks of the Runs tab under Robolectric, driving MainActivity through Host commands
 * against the stub backend. Each test signs up a fresh account, records runs through the app's own
 * RunController fed a synthetic square loop and a settable clock, and uploads them with the app's
 * uploader. The UI is read as screen text through Host and polled while the app waits on HTTP. The
 * detail map is checked by counting trail-coloured pixels, which needs native graphics mode.
 * Within a test, squad membership, account suspension and server on/off must be set before the
 * record or upload they are meant to affect.
 */
package com.ixvilin.app.runs

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.designsystem.MapColors
import com.ixvilin.app.net.toEngineBlocks
import com.ixvilin.app.run.RunController
import com.ixvilin.app.run.RunRecorder
import com.ixvilin.app.runengine.LocationSample
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlin.math.cos

/** The Runs tab as a new user meets it: runs recorded by the app's own controller, uploaded to the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunsTabTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Launched lazily, so the activity starts when a test first touches host; close tears it down
     * afterwards.
     */
    private val host by lazy { Host(rule).launch() }
    private val graph get() = ApplicationProvider.getApplicationContext<IxvilinApplication>().graph
    /**
     * An eight-character random prefix keeps each test's account new to the backend.
     */
    private val email = "runner-${UUID.randomUUID().toString().take(8)}@mail.example"

    @After
    fun close() = host.close()

    private fun run(vararg commands: String) = commands.forEach { host.command(it) }

    private fun signUp() {
        run("tap New here? Create an account", "type Email = $email", "type Password = secret1", "tap CREATE ACCOUNT", "wait 2", "tap I CONFIRM", "wait 3")
        // The Save line appears only while the display-name prompt is up; saving keeps the default
        // name and clears the way to the tabs.
        if (shows("  Save\n")) run("tap Save", "wait 2")
    }

    private fun joinSquad(): String {
        // The squad id is read back from the server rather than from the screen.
        run("open ixvilin://s/${Backend.INVITE_CODE}", "wait 2", "tap Join squad", "wait 2")
        return runBlocking { graph.api.me().squad!!.id }
    }

    /**
     * Local wall-clock time a number of days back, in the device zone, so titles and the Yesterday
     * labels come out as asserted.
     */
    private fun at(daysAgo: Long, hour: Int, minute: Int) =
        LocalDate.now().minusDays(daysAgo).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** A 480 m loop round block B2 (centre LAT/LNG), one fix every 4 s. */
    private fun loop(t0: Long): List<LocationSample> {
        // Metres per degree of latitude. East offsets are divided by this times cos(latitude) to
        // give degrees of longitude.
        val m = 111_320.0
        val corners = listOf(-60.0 to -60.0, -60.0 to 60.0, 60.0 to 60.0, 60.0 to -60.0, -60.0 to -60.0)
        // Ten evenly spaced points on each side of a 120 m square, plus the closing corner, make
        // 41 fixes over 480 m. At 4 s apart they span 40 × 4 = 160 s, which the detail test reads
        // as 2:40.
        val pts = corners.zipWithNext().flatMap { (a, b) -> (0 until 10).map { k -> a.first + (b.first - a.first) * k / 10 to a.second + (b.second - a.second) * k / 10 } } + corners.last()
        return pts.mapIndexed { i, (n, e) ->
            LocationSample(Backend.LAT + n / m, Backend.LNG + e / (m * cos(Math.toRadians(Backend.LAT))), t0 + i * 4_000L, 5.0, 3.0)
        }
    }

    /**
     * Fetched once per test, on first use, and converted to engine blocks; RunController.start is
     * handed them.
     */
    private val blocks by lazy { runBlocking { graph.api.blocksNear(Backend.LAT, Backend.LNG, 1_000).blocks.toEngineBlocks() } }

    /** Records [loop] through the app's RunController (clock at the fixes' times), finishes it and uploads it as the run tab does. */
    private fun record(squadId: String?, t0: Long): String = runBlocking {
        val samples = loop(t0)
        var clock = t0
        val fed = CompletableDeferred<Unit>()
        // The location source emits every fix and then completes fed. The clock lambda reads the
        // local var, so the test can move time while the controller runs.
        val controller = RunController(graph.runs, { flow { samples.forEach { emit(it) }; fed.complete(Unit) } }, CoroutineScope(Dispatchers.IO), { clock })
        controller.start(squadId, blocks, graph.auth.uid)
        // clientRunId must be set by start; both the uploader and the list rows key on it.
        val id = controller.clientRunId!!
        // Waiting on fed ensures every fix has been emitted before the run is finished.
        fed.await()
        // Moves the clock to the last fix, so the run ends at its track's time rather than at the
        // start time.
        clock = samples.last().timestampMs
        controller.finish()
        // Uploads at once, so the tab later reflects the server's state for this id.
        graph.uploader.upload(id)
        id
    }

    private fun open(title: String) {
        // Clicks the first clickable node whose text contains title, so a partial match such as "
        // km" opens the first row.
        rule.onAllNodes(hasClickAction() and hasText(title, substring = true))[0].performClick()
        host.settle()
    }

    private fun pullToRefresh() {
        // Swipes the first scrollable node from just below its top to its bottom to trigger a
        // refresh, then settles 1.5 s for the reload.
        rule.onAllNodes(hasScrollAction())[0].performTouchInput { swipeDown(startY = top + 20f, endY = bottom) }
        host.settle(1500)
    }

    private fun shows(text: String) = host.screen().contains(text)

    /** Whether [text] shows within a few seconds (the app waits on the stand-in over HTTP). */
    private fun showsSoon(text: String): Boolean {
        // Up to 20 rounds of 250 ms, about 5 s in all, then one last look.
        repeat(20) { if (shows(text)) return true; host.settle(250) }
        return shows(text)
    }

    @Test
    fun listsBothRunsNewestFirstWithTheirVerdictsAndFiltersSoloAndSquad() {
        signUp()
        // The solo run is two days back at 7:30, recorded before joining; the squad run is
        // yesterday at 18:30.
        record(null, at(2, 7, 30))
        val squad = joinSquad()
        record(squad, at(1, 18, 30))
        run("tap Runs")
        val screen = host.screen()
        // The Evening row must be present and come before the Morning row. If Morning were
        // missing, indexOf gives -1, the range is empty and the check fails.
        assertTrue(screen, screen.indexOf("Evening run / Yesterday · 18:30 · 0.45 km / PROCESSING / 5 blocks") in 0 until screen.indexOf("Morning run"))
        // The total is the sum of both loops.
        assertTrue(screen, screen.contains("2 runs · 0.89 km all time"))

        pullToRefresh()
        // Only after the refresh does the squad run show the server's Counted verdict and its
        // looped block.
        assertTrue(host.screen(), showsSoon("Evening run / Yesterday · 18:30 · 0.45 km / COUNTED / 5 blocks /  ·  / 1 looped"))
        assertTrue(shows("Morning run / ") && shows("/ NO SCORE YET /"))
        run("tap Solo")
        assertTrue(shows("Morning run") && !shows("Evening run"))
        run("tap Squad")
        assertTrue(shows("Evening run") && !shows("Morning run"))

        // The solo run, uploaded again now that the runner has a squad, counts for it.
        run("tap All")
        open("Morning run")
        // The detail names why a solo run can now be uploaded again.
        assertTrue(shows("It counted for no squad — you didn't have one yet. Upload it again and it counts for yours."))
        run("tap Upload again")
        assertTrue(showsSoon("Uploaded again — the server is validating it."))
        run("tap Back")
        pullToRefresh()
        run("tap Squad")
        // After the re-upload both runs list under Squad and no row lacks a score.
        assertTrue(host.screen(), showsSoon("Morning run / ") && shows("Evening run") && !shows("NO SCORE YET"))
    }

    @Test
    fun runDetailShowsTheMapFiguresAndVerdict() {
        signUp()
        record(null, at(1, 18, 30))
        run("tap Runs")
        open("Evening run")
        // The screen text puts each figure and its label on separate indented lines: 1 looped,
        // 0.45 km, 2:40 time and 5:58 per km.
        for (t in listOf("Evening run", "1\n  LOOPED\n  0.45\n  KM\n  2:40\n  TIME\n  5:58\n  /KM", "PROCESSING", "Uploaded — the server is validating this run.", "Block B2\n  Looped")) {
            assertTrue(t, shows(t))
        }
        var pixels = IntArray(0)
        host.scenario.onActivity { a ->
            val view = a.window.decorView
            // Draws the decor view into an ARGB bitmap; real pixels depend on the class's native
            // graphics mode.
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        }
        // More than 100 pixels in the own-trace colour shows the trail was drawn, without
        // depending on its exact shape.
        assertTrue("the trail is drawn on the run's map", pixels.count { it == MapColors.ownTrace.toArgb() } > 100)
        run("tap Back")
        assertTrue(shows("1 run · 0.45 km all time"))
    }

    @Test
    fun continueYourRunIsOfferedOnlyNearWhereTheRunEnded() {
        signUp()
        run("allow")
        // Starts five minutes ago, so all 160 s of fixes lie in the past.
        val t0 = System.currentTimeMillis() - 5 * 60_000
        record(null, t0)
        val end = loop(t0).last()
        // Places the GPS at the run's last fix.
        host.gps(end.latitude, end.longitude)
        run("tap Runs")
        assertTrue(host.screen(), shows("Continue your run"))
        // 0.009 × 111,320 m gives about 1,002 m.
        host.gps(end.latitude + 0.009, end.longitude) // 1 km north
        // Switching away and back makes the tab read the new position.
        run("tap Map", "tap Runs")
        assertFalse(host.screen(), shows("Continue your run"))
    }

    @Test
    fun uploadAgainIsRefusedThenAcceptedAndCountedOrQueuedWhileTheServerIsDown() {
        signUp()
        val squad = joinSquad()
        // blocks is lazy, so this check is the call that fetches them.
        check(blocks.isNotEmpty()) // loaded before the account is suspended, as the run screen would have
        // From here the backend refuses this account, so both uploads inside record are refused
        // before validation.
        host.backend.suspend(email)
        record(squad, at(1, 18, 30))
        record(squad, at(1, 7, 30))
        run("tap Runs")
        open("Evening run")
        assertTrue(shows("The upload was refused before validation."))
        run("tap Upload again")
        // The server's reason code is quoted in the message.
        assertTrue(host.screen(), showsSoon("The server refused it again (auth.suspended)."))

        host.backend.unsuspend(email)
        run("tap Upload again")
        // Once the upload is accepted, the Upload again line is gone.
        assertTrue(host.screen(), showsSoon("Uploaded again — the server is validating it.") && !shows("Upload again\n"))
        run("tap Back")
        pullToRefresh()
        assertTrue(host.screen(), showsSoon("Evening run / Yesterday · 18:30 · 0.45 km / COUNTED"))

        open("Morning run")
        // With the server off the send fails; the run is queued and the button hidden.
        run("server off", "tap Upload again", "wait 2")
        assertTrue(host.screen(), shows("Couldn't send it right now (") && shows("It's queued and goes out on the next launch.") && !shows("Upload again"))
        // The test expects the return to the foreground to send the queued upload, which the
        // server then counts.
        run("server on", "background", "foreground", "wait 3")
        assertTrue(host.screen(), showsSoon("COUNTED") && shows("The server accepted this run."))
    }

    @Test
    fun recoveredRunSharesItsDiagnosticsThroughTheChooser() {
        signUp()
        val id = UUID.randomUUID().toString()
        runBlocking {
            // What a killed process leaves: an "inflight" row with the points flushed so far.
            val recorder = RunRecorder(graph.runs, id, graph.auth.uid, null)
            val t0 = System.currentTimeMillis() - 15 * 60_000L
            recorder.begin(t0)
            loop(t0).forEach { recorder.record(it) }
            // flush stores the points recorded so far; recoverInterrupted then turns the
            // unfinished row into a recovered run.
            recorder.flush()
            graph.runRecovery.recoverInterrupted()
        }
        // The runner stands where the run stopped, so it is offered.
        run("allow")
        // loop(0) has the same positions as every loop, so its last fix is where the recovered run
        // stopped.
        loop(0).last().let { host.gps(it.latitude, it.longitude) }
        run("tap Runs")
        assertTrue(host.screen(), shows("Your run was interrupted"))
        // Opens the first row whose text holds " km", the only run listed.
        open(" km")
        assertTrue(shows("RECOVERED RUN") && shows("Android reported: interrupted; no telemetry"))
        run("tap Share diagnostics")

        // Robolectric's shadow holds the last started activity, which must be the chooser wrapping
        // the send intent.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("IXVILIN run diagnostics · $id", send.getStringExtra(Intent.EXTRA_TITLE))
        val json = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each key must appear in the shared JSON, with this run's id and the recovery reason.
        for (key in listOf("\"client_run_id\": \"$id\"", "\"recovery_reason\": \"interrupted; no telemetry\"", "\"recovered_at\"", "\"device_model\"")) {
            assertTrue(json, json.contains(key))
        }
        // No field may be null; this also rejects the word anywhere in the text.
        assertFalse(json.contains("null"))
    }
}
