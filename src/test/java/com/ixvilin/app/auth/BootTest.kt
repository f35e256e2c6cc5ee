/*
 * Drives the app through Host text commands, such as "tap", "wait", "server" and "suspend", and
 * checks what boot shows on screen and what the application graph holds. Each test goes through
 * enter, which creates an account (or signs in) and passes the age gate before waiting for boot.
 */
package com.ixvilin.app.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.start.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Boot jobs: the exchange with its nickname fallbacks, the boot error with Retry, suspension, sign out. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Lazy, so the host launches inside the test that first uses it, after the rule exists.
     */
    private val host by lazy { Host(rule).launch() }
    /**
     * Read fresh on each access, so it always gives the application of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<IxvilinApplication>()

    @After
    fun close() = host.close()

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /** Creates the account (or signs in to it) and confirms the age gate. */
    private fun enter(email: String, create: Boolean = true) {
        // Only a new account needs the switch to the create form. Signing in uses the starting
        // form.
        if (create) host.command("tap New here? Create an account")
        host.type("Email", email)
        host.type("Password", "secret1")
        host.command(if (create) "tap CREATE ACCOUNT" else "tap SIGN IN")
        // The age gate is confirmed only on the create path.
        if (create) host.command("tap I CONFIRM")
        // Gives boot's backend calls time to settle before the caller checks the screen.
        host.command("wait 2")
    }

    private fun signOutFromSettings() {
        listOf("tap Cancel", "tap Profile", "tap Settings", "tap Sign out").forEach { host.command(it) }
        // Arriving back at the sign-in tagline shows that the sign out finished.
        shows("Sign in to start claiming ground")
    }

    @Test
    fun bootFailsWhileTheServerIsDownAndRetryBootsOnceItAnswers() {
        // The account is created while the server is down, so the identity exchange fails at boot.
        host.command("server off")
        enter("cy@mail.example")
        shows("Couldn't start IXVILIN")
        shows("Working offline. Some features unavailable.")
        // Retry succeeds only because the server answers again before the tap.
        host.command("server on")
        host.command("tap Retry")
        host.command("wait 2")
        shows("Profile")
    }

    @Test
    fun exchangeFallsBackWhenTheNicknameIsTakenOrNotAllowed() {
        enter("marta@mail.example") // the seeded "Marta" holds the name
        // The seeded account already holds this name, so the exchange adds a dash and four
        // lowercase hex digits to the email's name.
        assertTrue(app.graph.exchange.user!!.nickname.matches(Regex("marta-[0-9a-f]{4}")))
        signOutFromSettings()
        enter("admin@mail.example")
        // This name is not allowed at all, so the fallback uses the generic runner prefix, still
        // with four hex digits.
        assertTrue(app.graph.exchange.user!!.nickname.matches(Regex("runner-[0-9a-f]{4}")))
    }

    @Test
    fun suspendedAccountShowsTheNoticeWithMailLinksAndSignsOut() {
        enter("dee@mail.example")
        signOutFromSettings()
        // Suspending after sign out means the next sign in meets the suspension at boot.
        host.command("suspend dee@mail.example")
        enter("dee@mail.example", create = false)
        shows("Your account is permanently banned.")
        shows("Reason: Spam or scam")
        // Captured before signing out, because the delete mail's body must carry this same account
        // id.
        val uid = app.graph.auth.uid
        host.command("tap appeals@mail.example")
        // nextStartedActivity removes what it returns, so the next call below sees the delete
        // mail's intent, not this one.
        assertEquals("mailto:appeals@mail.example", shadowOf(app).nextStartedActivity.dataString)
        host.command("tap Delete my account")
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals(
            "mailto:appeals@mail.example?subject=Delete my account&body=Please delete my IXVILIN account.\n\nAccount id: $uid",
            Uri.decode(mail.dataString),
        )
        host.command("tap Sign out")
        shows("Sign in to start claiming ground")
    }

    @Test
    fun liftedSuspensionClearsItselfWhenTheAppComesBack() {
        host.command("suspend eve@mail.example")
        enter("eve@mail.example")
        shows("Your account is permanently banned.")
        // Lifted on the backend directly, with no command, so only the app's own recheck can
        // notice it.
        host.backend.unsuspend("eve@mail.example")
        // Returning to the foreground triggers boot again, and the wait lets it finish before
        // Profile is checked.
        listOf("background", "foreground", "wait 2").forEach { host.command(it) }
        shows("Profile")
    }
}
