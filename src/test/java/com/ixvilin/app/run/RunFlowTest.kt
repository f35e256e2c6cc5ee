/*
 * Robolectric tests of the run screen and of RunReadiness. The UI test uses Host commands and fake
 * GPS fixes around a block of the stub backend. It checks the live map layers, toasts,
 * notifications, pausing, finishing and the Health Connect workout. The final test calls
 * RunReadiness.resolve directly with no UI.
 */
package com.ixvilin.app.run

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.test.core.app.ApplicationProvider
import com.ixvilin.app.health.HealthRules
import com.ixvilin.app.map.features
import com.ixvilin.app.map.signUpNewRunner
import com.ixvilin.stub.health.ShadowHealthConnectClient
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.runBlocking
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import kotlin.math.cos

@RunWith(RobolectricTestRunner::class)
class RunFlowTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val host by lazy { Host(rule).launch() }

    @After
    fun close() = host.close()

    @Test
    fun aLoopRoundABlockIsScoredAndEncircledThenPausedAndFinishedByHolding() {
        host.signUpNewRunner()
        host.command("allow")
        // A fix before "Get ready" and another after it; at 5 m accuracy the screen reads "Ready ·
        // ±5 m".
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        host.command("tap Get ready")
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        rule.onNodeWithText("Ready · ±5 m").assertExists()
        host.command("tap Start run")
        // Round block B2 (100 m square on the city centre), 5 m outside its edge, a fix every 10 m.
        val corners = listOf(-55.0 to -55.0, 55.0 to -55.0, 55.0 to 55.0, -55.0 to 55.0, -55.0 to -55.0)
        // Splits each 110 m side into 11 steps of 10 m and adds the closing corner: 45 fixes.
        val loop = corners.zipWithNext().flatMap { (a, b) -> (0 until 11).map { k -> a.first + (b.first - a.first) * k / 11 to a.second + (b.second - a.second) * k / 11 } } + corners.last()
        val screens = loop.map { (x, y) ->
            host.gps(Backend.LAT + y / 111_320, Backend.LNG + x / (111_412.84 * cos(Math.toRadians(Backend.LAT))), 4f)
            host.settle(300)
            // The screen's text after each fix is kept so the toasts can be searched later.
            host.screen()
        }
        // The live run map: the encircled block filled in the runner's tincture, and the trace drawn.
        assertEquals(1, host.features("ixvilin-run-blocks").count { it.getNumberProperty("fa").toDouble() == 0.72 })
        assertTrue(host.features("ixvilin-run-trace").isNotEmpty())
        // The toast and the notification name the encircled block.
        assertTrue(screens.last(), screens.any { "⚔ Encircled Block B2" in it })
        // Distance is checked as the text "0.39" on the last screen.
        assertTrue(screens.any { "Block B2, heat 100%" in it } && "0.39" in screens.last())
        assertTrue(host.notifications(), Regex("⚔ Encircled Block B2 · \\d+ m · [0-9:]+ · 100%").containsMatchIn(host.notifications()))
        // The command returns the screen text, which is then checked for the pause message.
        val paused = host.command("tap Pause")
        assertTrue(paused, "Run paused for" in paused)
        host.command("wait 2")
        rule.onNodeWithText("Net").assertExists()
        host.command("tap Resume")
        // Health Connect's write permissions held: the recap writes the run as a workout.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(HealthRules.writeExercise, HealthRules.writeDistance)
        host.command("hold Hold to finish")
        rule.onNodeWithText("Run saved").assertExists()
        rule.onNodeWithText("Claimed").assertExists()
        // Reads every exercise session since the epoch from the shadow Health Connect client;
        // there must be just one.
        val sessions = runBlocking { ShadowHealthConnectClient.client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records }
        assertEquals("IXVILIN Run", sessions.single().title)
        host.command("tap Done")
        rule.onNodeWithText("Get ready").assertExists()
        // After Done the encirclement notification is gone.
        assertTrue(host.notifications(), !host.notifications().contains("Encircled"))
    }

    @Test
    fun readinessWaitsForAFixThenForBlocksAndJudgesTheAccuracy() {
        assertEquals(RunReadiness.Locating, RunReadiness.resolve(null, true, false))
        assertEquals(RunReadiness.StartAnyway, RunReadiness.resolve(null, false, true))
        assertEquals(RunReadiness.NoBlocks, RunReadiness.resolve(5.0, false, true))
        // Accuracy 20.0 is Ready and 20.5 is AlmostReady, so with these arguments the line between
        // them falls between 20.0 and 20.5 m.
        assertEquals(RunReadiness.Ready(20.0), RunReadiness.resolve(20.0, true, false))
        assertEquals(RunReadiness.AlmostReady(20.5), RunReadiness.resolve(20.5, true, false))
    }
}
