package com.ixvilin.app.profile

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.health.HealthRules
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var host: Host
    /**
     * Both getters read the application anew on each access.
     */
    private val app get() = ApplicationProvider.getApplicationContext<IxvilinApplication>()
    private val graph get() = app.graph

    @After
    fun close() = host.close()

    /** Creates an account through the sign-in screen and confirms the age gate; returns the uid. */
    private fun signUp(email: String): String {
        FirebaseAuth.getInstance().signOut()
        host = Host(rule).launch()
        listOf("tap New here? Create an account", "type Email = $email", "type Password = secret1", "tap CREATE ACCOUNT", "tap I CONFIRM")
            .forEach { host.command(it) }
        // The new account's display-name prompt: keep the suggested name.
        rule.waitUntil(10_000) { shows("Choose your display name") }
        host.command("tap Save")
        return graph.auth.uid!!
    }

    /**
     * By default the text must match exactly; substring = true is for messages that contain times
     * or dates.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Calls the server stand-in as [uid] would. */
    private fun call(method: String, path: String, uid: String, email: String): Pair<Int, String> {
        // OkHttp refuses a POST with no body, so methods other than GET and DELETE send an empty
        // JSON object.
        val body = if (method == "GET" || method == "DELETE") null else "{}".toRequestBody()
        val request = Request.Builder().url(host.backend.baseUrl + path).method(method, body)
            .header("Authorization", "Bearer stub.$uid.$email").build()
        // The use block closes the response after the status code and body text have been read.
        return OkHttpClient().newCall(request).execute().use { it.code to it.body!!.string() }
    }

    @Test
    fun profileShowsNameRoleAndAllTimeFiguresOfTheRecordedRuns() {
        val uid = signUp("kim@mail.example")
        // The runs have no squad, a fixed start and end, and are already uploaded; only the
        // distance, the claims and the server's verdict differ.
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
        rule.waitUntil(10_000) { shows("Join squad") }
        host.command("tap Join squad")
        host.command("tap Profile")
        assertTrue(shows("kim"))
        // After joining through the invite, the profile shows the squad's name and the member
        // role.
        assertTrue(shows("Tagus Striders · Member"))
        // Two valid runs: 3.75 km and three claims; the rejected run does not count.
        for (figure in listOf("2", "3.8", "3")) assertTrue(figure, shows(figure))
    }

    @Test
    fun renamingFollowsTheNameRuleAndShowsTheServersAnswers() {
        signUp("runner@mail.example")
        host.command("tap Profile")
        host.command("tap Edit display name")
        // Replaces "runner" with "R"; a one-letter name leaves Save disabled.
        host.type("runner", "R")
        rule.onNode(hasText("Save") and hasClickAction()).assertIsNotEnabled()
        host.type("R", "Marta")
        host.command("tap Save")
        assertTrue(shows("That name is taken."))
        host.type("Marta", "admin")
        host.command("tap Save")
        // "admin" gets a different refusal, which also offers a way to dispute it.
        assertTrue(shows("That name isn't allowed. Try another."))
        assertTrue(shows("Think this is wrong? Tell us."))
        host.type("admin", "Ra")
        host.command("tap Save")
        // "Ra" is accepted, and the profile shows the new name along with the notice about the
        // daily limit.
        assertTrue(shows("Ra"))
        assertTrue(shows("You can change this again tomorrow."))
        // A second rename the same day, from Settings' full-screen editor, meets the server's once-a-day limit.
        host.command("tap Settings")
        host.command("tap Display name")
        host.type("Ra", "Rb")
        host.command("tap Save")
        // Only a prefix is matched because the message ends with a clock time.
        assertTrue(shows("You can change your name again at", substring = true))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsCycleAppearanceRecolourTheAppAndShowHeartRateAndAlerts() {
        // Notifications start disabled, so the Alerts row begins as Off.
        shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java))
            .setNotificationsEnabled(false)
        signUp("ines@mail.example")
        host.command("tap Profile")
        host.command("tap Settings")
        assertTrue(shows("ines@mail.example"))
        val brightness = mutableMapOf<String, Int>()
        // Each tap moves the appearance one step; the three steps go Light, Dark, System and so
        // end where they began.
        for (next in listOf("Light", "Dark", "System")) {
            host.command("tap Appearance")
            assertTrue(shows(next))
            val png = ImageIO.read(host.shot(File.createTempFile("appearance", ".png")))
            // Takes a pixel 4 px from the right edge at mid-height and adds its red, green and
            // blue values, giving 0 to 765.
            brightness[next] = png.getRGB(png.width - 4, png.height / 2).let { (it shr 16 and 255) + (it shr 8 and 255) + (it and 255) }
        }
        assertEquals(Appearance.System, runBlocking { graph.appearance.appearance.first() })
        // Light must be brighter than 600 and dark below 150; the map is included in the failure
        // message.
        assertTrue(brightness.toString(), brightness.getValue("Light") > 600 && brightness.getValue("Dark") < 150)
        // Alerts while off: the first tap asks for the notification permission, later taps open the system settings.
        rule.onNode(hasText("Alerts") and hasText("Off")).assertExists()
        host.command("tap Alerts")
        // The first tap asks only for POST_NOTIFICATIONS.
        host.scenario.onActivity { assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        host.command("deny")
        host.command("tap Alerts")
        // After the denial, the next tap opens the system's notification settings page for the
        // app.
        host.scenario.onActivity { assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        // Heart rate: Off until Health Connect grants the app's health permissions.
        rule.onNode(hasText("Heart rate") and hasText("Off")).assertExists()
        // Grants every permission in HealthRules.all.
        shadowOf(app).grantPermissions(*HealthRules.all.toTypedArray())
        host.command("tap Back")
        // Leaving Settings and coming back makes the screen read the permissions again.
        host.command("tap Settings")
        rule.onNode(hasText("Heart rate") and hasText("On")).assertExists()
    }

    @Test
    fun deletingTheAccountNeedsBothConfirmationsThenPurgesRunsAndSignsOut() {
        val uid = signUp("del@mail.example")
        // A stored run for this user, so the purge can be checked after deletion.
        runBlocking { graph.runs.insertRun(LocalRun("x", uid, null, 1_000, 2_000, status = "uploaded", distanceM = 1500.0)) }
        host.command("tap Profile")
        host.command("tap Settings")
        host.command("tap Delete Account")
        assertTrue(shows("This action cannot be undone."))
        host.command("tap Continue")
        // A wrong confirmation word keeps the final button disabled.
        host.type("DELETE", "delete!")
        // hasAnyAncestor(isDialog()) picks the dialog's button, not the Settings row with the same
        // label.
        rule.onNode(hasText("Delete Account") and hasClickAction() and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        host.type("delete!", "DELETE")
        host.command("tap Delete Account")
        rule.waitUntil(5_000) { shows("SIGN IN") }
        // No local runs are left for the deleted uid.
        assertTrue(runBlocking { graph.runs.history(uid).first() }.isEmpty())
        val me = call("GET", "me", uid, "del@mail.example")
        assertEquals(403, me.first)
        // The deleted account's token now gets 403 with auth.exchange_required.
        assertTrue(me.second.contains("auth.exchange_required"))
    }

    @Test
    fun blockedRunnersListsTheServersBlocksAndUnblocks() {
        val uid = signUp("bea@mail.example")
        // Marta, blocked from another of bo's devices.
        val marta = "usr-1"
        // Blocks Marta on the server directly, without the UI; any status from 200 to 204 counts
        // as success.
        assertTrue(call("POST", "blocks/$marta", uid, "bea@mail.example").first in 200..204)
        host.command("tap Profile")
        host.command("tap Settings")
        host.command("tap Blocked runners")
        assertTrue(shows("Marta"))
        host.command("tap Back")
        // Back in Settings, the row shows a count of 1.
        assertTrue(shows("Blocked runners") && shows("1"))
        host.command("tap Blocked runners")
        host.command("tap Unblock")
        assertTrue(shows("No blocked runners."))
        // The server's list is checked as exact JSON after unblocking.
        assertEquals("""{"blocks":[]}""", call("GET", "me/blocks", uid, "bea@mail.example").second)
    }
}
