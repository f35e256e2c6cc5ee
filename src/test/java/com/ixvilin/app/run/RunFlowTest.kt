package com.ixvilin.app.run

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ixvilin.app.map.signUpNewRunner
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        host.command("tap Get ready")
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        rule.onNodeWithText("Ready · ±5 m").assertExists()
        host.command("tap Start run")
        // Round block B2 (100 m square on the city centre), 5 m outside its edge, a fix every 10 m.
        val corners = listOf(-55.0 to -55.0, 55.0 to -55.0, 55.0 to 55.0, -55.0 to 55.0, -55.0 to -55.0)
        val loop = corners.zipWithNext().flatMap { (a, b) -> (0 until 11).map { k -> a.first + (b.first - a.first) * k / 11 to a.second + (b.second - a.second) * k / 11 } } + corners.last()
        val screens = loop.map { (x, y) ->
            host.gps(Backend.LAT + y / 111_320, Backend.LNG + x / (111_412.84 * cos(Math.toRadians(Backend.LAT))), 4f)
            host.settle(300)
            host.screen()
        }
        // The toast names the block the runner is at now; the notification the encircled one.
        assertTrue(screens.last(), screens.any { "⚔ Encircled Block" in it })
        rule.onNodeWithText("Block B2, heat 100%").assertExists()
        assertTrue(host.notifications(), host.notifications().contains("⚔ Encircled Block B2 · 0.3"))
        host.command("tap Pause")
        rule.onNodeWithText("Run paused for", substring = true).assertExists()
        host.command("wait 2")
        rule.onNodeWithText("Net").assertExists()
        host.command("tap Resume")
        host.command("hold Finish run. Hold for one second to finish.")
        rule.onNodeWithText("Run saved").assertExists()
        rule.onNodeWithText("Claimed").assertExists()
        host.command("tap Done")
        rule.onNodeWithText("Get ready").assertExists()
        assertTrue(host.notifications(), !host.notifications().contains("Encircled"))
    }
}
