/*
 * Drives MainActivity through Host against the stub backend to check the app shell. The tests
 * cover tab switching and badges, invite links and join flows, the display-name prompt, theme and
 * push-token registration. Each test launches Host first, optionally with a view intent, and signs
 * up through the UI. It then changes server state behind the screen through the app's graph or
 * through extra runners built with IxvilinClient. Host.command returns the screen text, so run
 * hands back whatever the last command left showing and assertions read it directly.
 */
package com.ixvilin.app.shell

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.designsystem.Appearance
import com.ixvilin.app.designsystem.DarkColors
import com.ixvilin.app.designsystem.LightColors
import com.ixvilin.app.net.IxvilinApi
import com.ixvilin.app.net.IxvilinClient
import com.ixvilin.app.net.TokenProvider
import com.ixvilin.app.net.dto.AuthExchangeRequest
import com.ixvilin.app.net.dto.CreateSquadRequest
import com.ixvilin.app.net.dto.JoinRequestCreate
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The shell's jobs, driven through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * lateinit because some tests launch with an intent; close assumes launch has run.
     */
    private lateinit var host: Host
    private val graph get() = ApplicationProvider.getApplicationContext<IxvilinApplication>().graph

    @After
    fun close() = host.close()

    private fun launch(intent: Intent? = null) { host = Host(rule).launch(intent) }
    private fun run(vararg commands: String): String = commands.map { host.command(it) }.last()

    /** Creates an account on the sign-in screen and confirms the age gate; the shell then boots. */
    private fun signUp(email: String, keepNamePrompt: Boolean = false): String {
        run("tap New here? Create an account", "type Email = $email", "type Password = secret1",
            "tap CREATE ACCOUNT", "tap I CONFIRM", "wait 2")
        // Cancel dismisses the display-name prompt. With keepNamePrompt the prompt stays up and
        // its screen is returned instead.
        return if (keepNamePrompt) host.screen() else run("tap Cancel")
    }

    /** Another runner, talking to the stand-in through the app's own API client. */
    private fun runner(uid: String): IxvilinApi = IxvilinClient.create(host.backend.baseUrl, object : TokenProvider {
        // Returns the same token whether or not a refresh is forced, built from uid alone.
        override suspend fun token(forceRefresh: Boolean) = "stub.$uid.$uid@mail.example"
    }, "0.1.0").also { runBlocking { it.exchange(AuthExchangeRequest(uid, "#4ADE80")) } }

    /**
     * Counts nodes whose text is exactly 1, searching the unmerged tree so a badge inside a tab
     * item is found on its own.
     */
    private fun badge() = rule.onAllNodes(hasText("1"), useUnmergedTree = true).fetchSemanticsNodes().size

    @Test
    fun tabsSwitchOnTapKeepTheirStateAndTheSquadTabBadgesPendingRequests() {
        launch()
        // A new user without location permission lands on the map's permission notice.
        assertTrue(signUp("captain@mail.example").contains("The map needs your location"))
        // The squad and the join request are made through the API, not the UI.
        val squad = runBlocking { graph.api.createSquad(CreateSquadRequest("Rua Runners", Backend.CITY)).squad }
        runBlocking { runner("bob").requestToJoin(squad.id, JoinRequestCreate()) }
        // Before the Squad tab has been opened, no badge is expected.
        assertEquals(0, badge())
        assertTrue(run("tap Squad", "wait 1").contains("1 request to join"))
        assertTrue(run("tap Runs").contains("No runs yet"))
        // The Profile tab's page survives a trip to another tab.
        run("tap Profile", "tap Settings")
        assertTrue(run("tap Map").contains("The map needs your location"))
        // Once the request has been seen, the badge shows while the user is on the Map tab.
        assertEquals(1, badge())
        // Sign out is expected on the Settings page left open earlier.
        assertTrue(run("tap Profile").contains("Sign out"))
    }

    @Test
    fun inviteLinkPreviewsTheSquadJoinsItAndLandsOnTheSquadTab() {
        launch()
        signUp("joiner@mail.example")
        val sheet = run("open ixvilin://s/${Backend.INVITE_CODE}", "wait 1")
        // The preview sheet shows the squad's name, member count and city.
        assertTrue(sheet, sheet.contains("Join Tagus Striders?") && sheet.contains("2 runners · Lisbon"))
        val squadTab = run("tap Join squad", "wait 1")
        // After joining, neither the join offer nor the no-squad state remains.
        assertFalse(squadTab, squadTab.contains("Join squad") || squadTab.contains("No squad yet"))
        assertTrue(squadTab, squadTab.contains("Tagus Striders"))
        // A well-formed but unknown code shows the expired message.
        assertTrue(run("open https://runclub.example/s/NOPE1234", "wait 1").contains("This invite has expired."))
    }

    @Test
    fun inviteFromAnotherSquadLeavesTheCurrentOneFirst() {
        launch()
        signUp("mover@mail.example")
        val rival = runner("rita")
        val code = runBlocking {
            // A rival runner makes a second squad and its invite, so the user meets this link
            // while already in Tagus Striders.
            val id = rival.createSquad(CreateSquadRequest("Belem Pacers", Backend.CITY)).squad.id
            rival.createInviteLink(id).inviteLink.code
        }
        run("open ixvilin://s/${Backend.INVITE_CODE}", "wait 1", "tap Join squad", "wait 1")
        val sheet = run("open ixvilin://s/$code", "wait 1")
        assertTrue(sheet, sheet.contains("You're in Tagus Striders. Joining Belem Pacers leaves it."))
        assertTrue(run("tap Leave and join", "wait 1").contains("Belem Pacers"))
        // Null only when the user is in Belem Pacers or in no squad; any other squad name gives a
        // value and fails.
        assertEquals(null, runBlocking { graph.api.me() }.squad?.takeIf { it.name != "Belem Pacers" })
    }

    @Test
    fun aJoinRefusedAfterLeavingIsTriedAgainWithoutLeavingTwice() {
        launch()
        signUp("returner@mail.example")
        val rui = runner("seed-rui")
        val (wolves, code) = runBlocking {
            // single() expects exactly one seeded Alfama squad.
            val id = rui.squads(Backend.CITY, "Alfama", null).items.single().id
            id to rui.createInviteLink(id).inviteLink.code
        }
        run("open ixvilin://s/${Backend.INVITE_CODE}", "wait 1", "tap Join squad", "wait 1", "open ixvilin://s/$code", "wait 1")
        // The first try leaves the current squad and is then refused because the target is full.
        assertTrue(run("tap Leave and join", "wait 1").contains("That squad is full."))
        // A seeded member leaves, making room.
        runBlocking { runner("seed-runner1").leaveSquad(wolves) }
        run("tap Leave and join", "wait 1")
        assertEquals("Alfama Wolves", runBlocking { graph.api.me() }.squad?.name)
    }

    @Test
    fun signedOutInviteOffersSignInAndShowsAgainAfterBoot() {
        // Launched signed out from an http www link carrying a lower-case code.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.runclub.example/s/${Backend.INVITE_CODE.lowercase()}")))
        assertTrue(host.screen().contains("Join Tagus Striders?"))
        // Sign in to join hides the sheet; it must show again once sign-up boots the shell.
        assertFalse(run("tap Sign in to join").contains("Join Tagus Striders?"))
        val booted = signUp("latecomer@mail.example")
        assertTrue(booted, booted.contains("Join Tagus Striders?") && booted.contains("Join squad"))
    }

    @Test
    fun newAccountChoosesItsDisplayNameWhichShowsOnProfile() {
        launch()
        assertTrue(signUp("newbie@mail.example", keepNamePrompt = true).contains("Choose your display name"))
        // Replaces the field showing newbie with Trail_Ana.
        val saved = run("type newbie = Trail_Ana", "tap Save", "wait 1")
        assertFalse(saved.contains("Choose your display name"))
        assertTrue(run("tap Profile").contains("Trail_Ana"))
        // The name reached the server, not only the screen.
        assertEquals("Trail_Ana", runBlocking { graph.api.me() }.user.nickname)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theAppsThemeFollowsTheStoredAppearance() {
        launch()
        // Stores the appearance, lets the UI settle and samples one pixel at mid-width, 5 px down
        // the drawn decor view.
        fun top(appearance: Appearance): Int {
            runBlocking { graph.appearance.set(appearance) }
            host.settle()
            var pixel = 0
            host.scenario.onActivity { a ->
                val view = a.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                pixel = bitmap.getPixel(view.width / 2, 5)
            }
            return pixel
        }
        // That pixel must match each theme's base background exactly.
        assertEquals(DarkColors.bgBase.toArgb(), top(Appearance.Dark))
        assertEquals(LightColors.bgBase.toArgb(), top(Appearance.Light))
    }

    @Test
    fun returningToTheForegroundRegistersThePushToken() {
        launch()
        signUp("pusher@mail.example")
        val uid = graph.auth.uid!!
        // Boot registered the token already; revoke it so only the return to the foreground can bring it back.
        runBlocking { graph.api.revokePushToken(graph.pushTokens.tokenId!!) }
        // The backend now holds no token for this user.
        assertTrue(host.backend.pushTokensOf(uid).isEmpty())
        run("background", "foreground", "wait 1")
        // Exactly one token afterwards, so the return registered it once.
        assertEquals(1, host.backend.pushTokensOf(uid).size)
    }
}
