/*
 * Runs the app under Robolectric and checks the first screen. SIGN IN stays disabled until both
 * Email and Password hold text.
 */
package com.ixvilin.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ixvilin.app.start.Host
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Lazy, so the app launches on first use inside a test, after the compose rule is set up.
     */
    private val host by lazy { Host(rule).launch() }

    @After
    fun close() = host.close()

    @Test
    fun startsOnTheSignInScreenAndEnablesSignInOnceBothFieldsAreFilled() {
        host.screen()
        rule.onNodeWithText("IXVILIN").assertExists()
        rule.onNodeWithText("Sign in to start claiming ground").assertExists()
        rule.onNodeWithText("Sign in with Google").assertExists()
        // Checked before any typing, which sets the disabled starting state.
        rule.onNodeWithText("SIGN IN").assertIsNotEnabled()
        host.type("Email", "runner@mail.example")
        host.type("Password", "secret1")
        rule.onNodeWithText("SIGN IN").assertIsEnabled()
    }
}
