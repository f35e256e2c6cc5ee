/*
 * Covers sign-in from the first screen: email create and sign in, the error line for each failed
 * attempt, Google through the credential provider, and the age gate that follows each success.
 * Each test types into the Email and Password fields and taps a button through the Host commands,
 * then checks the text on screen or the values in the application graph.
 */
package com.ixvilin.app.auth

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.test.core.app.ApplicationProvider
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.start.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in jobs: email account, its error lines, Google, the age gate. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val host by lazy { Host(rule).launch() }
    /**
     * A getter, so each read takes the graph of the application currently running.
     */
    private val graph get() = ApplicationProvider.getApplicationContext<IxvilinApplication>().graph

    @After
    fun close() = host.close()

    /**
     * Each call types over both fields, so one form can be reused for attempts with different
     * inputs.
     */
    private fun submit(button: String, email: String, password: String) {
        host.type("Email", email)
        host.type("Password", password)
        host.command("tap $button")
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    @Test
    fun newEmailAccountConfirmsItsAgeAndBootsIntoTheApp() {
        host.command("tap New here? Create an account")
        // A valid address and a six-character password. The age gate must appear before the app
        // boots.
        submit("CREATE ACCOUNT", "ana@mail.example", "secret1")
        shows("BEFORE YOU START")
        host.command("tap I CONFIRM")
        host.command("wait 2")
        listOf("Map", "Squad", "Runs", "Profile").forEach(::shows)
        // A new account on the server: the display-name prompt offers the nickname the exchange gave it.
        shows("Choose your display name")
        // The expected nickname is the part of the address before the @.
        assertEquals("ana", graph.exchange.user?.nickname)
    }

    @Test
    fun emailFormShowsEachFirebaseErrorLine() {
        host.command("tap New here? Create an account")
        // Three characters, below the six-character minimum in the message.
        submit("CREATE ACCOUNT", "bo@mail.example", "abc")
        shows("Pick a longer password — at least 6 characters.")
        // Without an @ the form blocks the submit itself, so no error line is asked for.
        host.type("Email", "bomail.example")
        rule.onNodeWithText("CREATE ACCOUNT").assertIsNotEnabled()
        // This address passes the form's check but is still rejected when submitted, with the
        // format message.
        submit("CREATE ACCOUNT", "bo@mail", "secret1")
        shows("That doesn't look like an email address.")
        // A valid submit that reaches the age gate, so the account now exists for the sign-in
        // attempts below.
        submit("CREATE ACCOUNT", "bo@mail.example", "secret1")
        // The age gate's Sign out leads back to the form.
        host.command("tap Sign out")
        // The address exists, but the password does not match the one it was created with.
        submit("SIGN IN", "bo@mail.example", "secret2")
        shows("Email or password is wrong. Check both and try again.")
        submit("SIGN IN", "nobody@mail.example", "secret1")
        shows("No IXVILIN account for that email.")
        // With the network off, the same correct credentials give the connection message instead
        // of signing in.
        host.command("network off")
        submit("SIGN IN", "bo@mail.example", "secret1")
        shows("No connection. Check your network and try again.")
        host.command("network on")
        host.command("tap New here? Create an account")
        // A second create for an address that already has an account.
        submit("CREATE ACCOUNT", "bo@mail.example", "secret1")
        shows("There's already an account for that email. Sign in instead.")
        host.command("tap Already have an account? Sign in")
        // The upper-case address still signs in to the same account, so the address is matched
        // without regard to case.
        submit("SIGN IN", "BO@mail.example", "secret1")
        shows("BEFORE YOU START")
    }

    @Test
    fun googleSignInTakesTheAccountFromTheCredentialProvider() {
        host.command("tap Sign in with Google")
        shows("BEFORE YOU START")
        // The signed-in email is the account constant the credential provider returns.
        assertEquals(CredentialProviderPlayServicesImpl.ACCOUNT, graph.auth.email)
        host.command("tap I CONFIRM")
        host.command("wait 2")
        shows("Profile")
        // The Google account's nickname comes out of the exchange once boot has finished.
        assertEquals("google.runner", graph.exchange.user?.nickname)
    }
}
