package com.ixvilin.app.profile

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var host: Host
    private val graph get() = ApplicationProvider.getApplicationContext<IxvilinApplication>().graph

    @After
    fun close() = host.close()

    /** Creates an account through the sign-in screen and confirms the age gate; returns the uid. */
    private fun signUp(email: String): String {
        FirebaseAuth.getInstance().signOut()
        host = Host(rule).launch()
        listOf("tap New here? Create an account", "type Email = $email", "type Password = secret1", "tap CREATE ACCOUNT", "tap I CONFIRM", "wait 2")
            .forEach { host.command(it) }
        // The new account's display-name prompt: keep the suggested name.
        host.command("tap Save")
        return graph.auth.uid!!
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun profileShowsNameRoleAndAllTimeFiguresOfTheRecordedRuns() {
        val uid = signUp("kim@mail.example")
        fun run(id: String, km: Double, claims: String, verdict: String) = LocalRun(
            id, uid, null, 1_000, 2_000, status = "uploaded", serverRunId = "srv-$id", serverStatus = verdict,
            distanceM = km * 1000, encircledJson = claims,
        )
        runBlocking {
            graph.runs.insertRun(run("a", 2.5, """["b1","b2"]""", "validated"))
            graph.runs.insertRun(run("b", 1.25, """["b3"]""", "validated"))
            graph.runs.insertRun(run("c", 9.0, """["b4"]""", "rejected"))
        }
        host.command("open https://runclub.example/s/${Backend.INVITE_CODE}")
        host.command("tap Join squad")
        println(host.command("tap Profile"))
        rule.onNodeWithText("kim").assertExists()
        rule.onNodeWithText("Tagus Striders · Member").assertExists()
        // two valid runs, 3.75 km, three claims; the rejected run does not count
        rule.onNodeWithText("2").assertExists()
        rule.onNodeWithText("3.8").assertExists()
        rule.onNodeWithText("3").assertExists()
    }

    @Test
    fun renamingInlineFollowsTheNameRuleAndShowsTheServersAnswers() {
        signUp("runner@mail.example")
        host.command("tap Profile")
        host.command("tap Edit display name")
        host.type("runner", "R")
        rule.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        host.type("R", "Marta")
        host.command("tap Save")
        rule.onNodeWithText("That name is taken.").assertExists()
        host.type("Marta", "admin")
        host.command("tap Save")
        rule.onNodeWithText("That name isn't allowed. Try another.").assertExists()
        rule.onNodeWithText("Think this is wrong? Tell us.").assertExists()
        host.type("admin", "Ra")
        println(host.command("tap Save"))
        rule.onNodeWithText("Ra").assertExists()
        rule.onNodeWithText("You can change this again tomorrow.").assertExists()
        // A second rename the same day, from Settings' full-screen editor: the server's once-a-day limit.
        host.command("tap Settings")
        host.command("tap Display name")
        host.type("Ra", "Rb")
        println(host.command("tap Save"))
        assertTrue(shows("You can change your name again at", ))
    }

    @Test
    fun settingsCycleAppearanceAndShowHeartRateOnOnceGranted() {
        signUp("ana@mail.example")
        host.command("tap Profile")
        println(host.command("tap Settings"))
        rule.onNodeWithText("ana@mail.example").assertExists()
        rule.onNode(hasText("Heart rate") and hasClickAction()).assertExists()
        rule.onNodeWithText("Off").assertExists()
        for (next in listOf("Light", "Dark", "System")) {
            host.command("tap Appearance")
            rule.onNodeWithText(next).assertExists()
            println(next + " " + runBlocking { graph.appearance.appearance.first() })
            host.shot(java.io.File("/work/main/target-profile/app-$next.png"))
        }
        // The device's Health Connect grants the app's health permissions.
        org.robolectric.Shadows.shadowOf(ApplicationProvider.getApplicationContext<IxvilinApplication>())
            .grantPermissions(*com.ixvilin.app.health.HealthRules.all.toTypedArray())
        host.command("tap Back")
        println(host.command("tap Settings"))
        rule.onNodeWithText("On", useUnmergedTree = true).assertExists()
    }

    @Test
    fun deletingTheAccountNeedsBothConfirmationsThenPurgesRunsAndSignsOut() {
        val uid = signUp("del@mail.example")
        runBlocking { graph.runs.insertRun(LocalRun("x", uid, null, 1_000, 2_000, status = "uploaded", distanceM = 1500.0)) }
        host.command("tap Profile")
        host.command("tap Settings")
        host.command("tap Delete Account")
        rule.onNodeWithText("This action cannot be undone.").assertExists()
        host.command("tap Continue")
        host.type("DELETE", "delete")
        println(host.screen())
        host.type("delete", "DELETE")
        println(host.screen())
        println(host.command("tap Delete Account"))
        rule.onNodeWithText("SIGN IN").assertExists()
        assertTrue(runBlocking { graph.runs.history(uid).first() }.isEmpty())
        val me = Request.Builder().url(host.backend.baseUrl + "me").header("Authorization", "Bearer stub.$uid.del@mail.example").build()
        val answer = OkHttpClient().newCall(me).execute().use { it.code to it.body!!.string() }
        assertEquals(403, answer.first)
        assertTrue(answer.second.contains("auth.exchange_required"))
    }

    @Test
    fun blockedRunnersListCountsAndUnblocks() {
        signUp("bo@mail.example")
        val marta = "usr-1"
        runBlocking { graph.moderation(graph.auth.uid!!).block(marta, "Marta") }
        host.command("tap Profile")
        println(host.command("tap Settings"))
        println(host.command("tap Blocked runners"))
        rule.onNodeWithText("Marta").assertExists()
        println(host.command("tap Unblock"))
        rule.onNodeWithText("No blocked runners.").assertExists()
    }
}
