/*
 * Robolectric UI tests of reporting and blocking, plus a direct check of the moderation store's
 * error handling. The app is driven through Host's text commands against a stub backend. Each test
 * first creates an account with signUp, which also sets up the host. The @After close uses that
 * host, so signUp must run before it. Screen checks go through shows, which only reports whether a
 * text is on screen at that moment.
 */
package com.ixvilin.app.moderation

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.designsystem.ReportReason
import com.ixvilin.app.designsystem.ReportTarget
import com.ixvilin.app.net.IxvilinError
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModerationTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var host: Host
    /**
     * Read from the application on every access, so the graph always belongs to the currently
     * running application.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<IxvilinApplication>().graph

    @After
    fun close() = host.close()

    /**
     * Searches the unmerged semantics tree, so text inside merged nodes is also found; true when
     * at least one node matches exactly.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Signs a new account up through the sign-in screen, past the age gate and the name prompt. */
    private fun signUp(email: String): String {
        // Signing out first makes the launched app open at the sign-in screen.
        FirebaseAuth.getInstance().signOut()
        host = Host(rule).launch()
        listOf("tap New here? Create an account", "type Email = $email", "type Password = secret1", "tap CREATE ACCOUNT", "tap I CONFIRM")
            .forEach { host.command(it) }
        // The name prompt shows only after account creation finishes, so this polls for up to 10 s
        // instead of asserting at once.
        rule.waitUntil(10_000) { shows("Choose your display name") }
        host.command("tap Save")
        // The !! fails the test if sign-up left no signed-in user.
        return graph.auth.uid!!
    }

    @Test
    fun reportingAndBlockingARunnerFromTheSquadRoster() {
        signUp("mo@mail.example")
        // The invite link carries the stub backend's invite code, which opens the join screen for
        // that squad.
        host.command("open https://runclub.example/s/${Backend.INVITE_CODE}")
        rule.waitUntil(10_000) { shows("Join squad") }
        host.command("tap Join squad")
        // Waits until the roster has loaded, with Marta listed in it.
        rule.waitUntil(10_000) { shows("Marta") }
        host.command("tap More")
        host.command("tap Report runner")
        host.command("tap Spam or scam")
        host.command("tap Send")
        assertTrue(shows("Report sent."))
        assertTrue(shows("Block too?"))
        host.command("tap More")
        // Matches only a substring because the text ends with the report's date; this search uses
        // the merged tree.
        assertTrue(rule.onAllNodes(hasText("You reported this on", substring = true)).fetchSemanticsNodes().isNotEmpty())
        host.command("tap Block runner")
        assertTrue(shows("Block Marta?"))
        // Compared word for word with the dialog's explanation.
        assertTrue(shows("They won't see your profile or your runs. You won't see their messages or join requests. They aren't told."))
        host.command("tap Block")
        host.command("tap Profile")
        host.command("tap Settings")
        host.command("tap Blocked runners")
        assertTrue(shows("Marta"))
    }

    @Test
    fun duplicateReportsCountAsSentRateLimitsGetTheirBannerAndAppealsAreSent() {
        val uid = signUp("rl@mail.example")
        // The moderation store for this uid, called directly with no UI in between.
        val store = graph.moderation(uid)
        runBlocking {
            val marta = ReportTarget.Runner("usr-1", "Marta")
            store.report(marta, ReportReason.SpamOrScam, "", false)
            store.report(marta, ReportReason.SpamOrScam, "again", false) // the server answers report.duplicate
            // The duplicate report still leaves a recorded report time for Marta.
            assertNotNull(store.reportedAt(marta))
            store.appeal(uid, "squad name", "Tagus Wolves", "It's a river.")
            // Ten reports an hour: the server refuses the rest.
            for (n in 1..8) store.report(ReportTarget.Squad("sqd-$n", "S$n"), ReportReason.SpamOrScam, "", false)
            // The two reports on Marta and the eight on squads come to ten, so this eleventh
            // report is the one expected to fail.
            val refused = runCatching { store.report(ReportTarget.Squad("sqd-9", "S9"), ReportReason.SpamOrScam, "", false) }
                .exceptionOrNull()
            // The cast fails the test if the call succeeded or threw something other than
            // IxvilinError.
            assertEquals(429, (refused as IxvilinError).httpStatus)
            assertEquals("Too many reports just now. Try again later.", ModerationFlow.failureBanner(refused).message)
            // An IOException, unlike an HTTP status, gets the connection banner.
            assertEquals("Check your connection and try again.", ModerationFlow.failureBanner(java.io.IOException("offline")).message)
        }
    }
}
