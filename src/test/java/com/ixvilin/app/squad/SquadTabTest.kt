package com.ixvilin.app.squad

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.IxvilinApplication
import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.shell.shellPrefs
import com.ixvilin.app.start.Host
import com.ixvilin.stub.backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Squad tab, part 1: load, onboarding, create, join by code, browse, detail, requests, hub, leave. */
@RunWith(RobolectricTestRunner::class)
class SquadTabTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * The Host, and with it the app, starts on the first use of host in a test, even a plain
     * host.backend access.
     */
    private val host by lazy { Host(rule).launch() }
    private val app get() = ApplicationProvider.getApplicationContext<IxvilinApplication>()

    /**
     * Runs after every test, stopping the activity and the server so the next test's launch begins
     * fresh.
     */
    @After
    fun close() = host.close()

    @Test
    fun loadsMySquadRetriesAFailedLoadAndPaintsTheCachedSquadFirst() {
        host.signUp(open = false)
        // With the server down before the tab opens, the first load fails; the 3 s settle gives it
        // time to fail and show the retry.
        host.backend.stop()
        host.command("tap Squad")
        host.sees("Finding your squad…")
        host.settle(3000)
        host.sees("Couldn't reach your squad", "Try again")
        host.backend.start()
        host.command("tap Try again")
        host.sees("No squad yet")
        host.type("Squad name", "Night Owls")
        host.command("tap Create squad")
        // A new store (as the activity builds it) paints the cached squad, and keeps it when /me fails.
        host.backend.stop()
        // Built with the same api, uid and prefs the activity uses, so its first state comes from
        // the cached squad, since the server is already down.
        val store = SquadStore(app.graph.api, FirebaseAuth.getInstance().currentUser!!.uid, app.shellPrefs)
        host.settle()
        assertEquals("Night Owls", store.state.value.squad?.name)
        // The refresh fails against the stopped server, yet the cached squad stays and loadFailed
        // stays false.
        runBlocking { store.refreshMe() }
        assertEquals("Night Owls", store.state.value.squad?.name)
        assertFalse(store.state.value.loadFailed)
    }

    @Test
    fun onboardingListsWaitingRequestsAndTheLastSoloRunsAttribution() {
        host.signUp(open = false)
        // Uses the app's own signed-in user, so the request made here appears on the tab as the
        // user's own.
        val me = Runner(host)
        me.ask(me.squadId("Tagus Striders"))
        val now = System.currentTimeMillis()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // A validated solo run with no squad that started an hour ago and ended half an hour ago
        // (now − 3,600,000 ms to now − 1,800,000 ms).
        runBlocking { app.graph.runs.insertRun(LocalRun("solo-1", uid, null, now - 3_600_000, now - 1_800_000, LocalRun.VALIDATED)) }
        host.command("tap Squad")
        host.sees("No squad yet", "WAITING ON", "Tagus Striders", "Requested today", "your last run counts for it")
        host.command("tap Tagus Striders")
        host.sees("Request sent · waiting on the captain")
    }

    @Test
    fun createsASquadAfterTheNameRuleAndAnInlineRefusalWithAppeal() {
        host.signUp()
        // A one-letter name keeps the create button disabled; the screen marks it "(disabled)".
        host.type("Squad name", "X")
        host.sees("Create squad  (disabled)")
        // The field is now found by its text "X", since the placeholder is gone once it holds
        // text.
        host.type("X", "Admin Runners")
        host.command("tap Create squad")
        host.sees("That name isn't allowed. Try another.", "Appeal", "No squad yet")
        host.type("Admin Runners", "Night Owls")
        host.command("tap Create squad")
        // The captain's hub: the assigned tag, and the captain-only crest editor.
        host.sees("NIG", "Night Owls", "Edit crest", "Your ground starts at zero.")
        host.sees("No squad yet", shown = false)
    }

    @Test
    fun joinsWithATypedCodeAfterAnUnknownCodeIsRefused() {
        host.signUp()
        host.type("Squad code", "NOPE1234")
        host.command("tap Request to join")
        host.sees("That code isn't live.")
        // The lowercase form of the code still reaches Tagus Striders.
        host.type("NOPE1234", "tagus024")
        host.command("tap Request to join")
        host.sees("Tagus Striders", "Marta", "Joao")
    }

    @Test
    fun browsesAndSearchesSquadsWithNoMatchAndFailedStates() {
        host.signUp()
        host.command("tap Browse squads")
        host.sees("Alfama Wolves", "Tagus Striders")
        host.type("Search by name", "zzz")
        host.settle()
        host.sees("No squad matches “zzz”.")
        // The server stops before the query changes, so this search fails and offers a retry.
        host.backend.stop()
        host.type("zzz", "tag")
        host.settle(3000)
        host.sees("Try again")
        host.backend.start()
        host.command("tap Try again")
        host.sees("Tagus Striders")
        host.sees("Alfama Wolves", shown = false)
    }

    @Test
    fun opensASquadFromSearchAndRequestsToJoin() {
        host.signUp(open = false)
        // Bo, another runner, creates the squad over HTTP, so it shows as 1/24 with Bo as its only
        // member.
        Runner(host, "bo", "Bo").create("Night Owls")
        host.command("tap Squad")
        host.command("tap Browse squads")
        host.type("Search by name", "owl")
        host.settle()
        host.command("tap Night Owls")
        host.sees("1/24", "The captain decides. You'll know either way.")
        host.command("tap Request to join")
        host.sees("Request sent · waiting on the captain")
        host.command("back")
        host.command("tap Browse squads")
        host.command("tap Alfama Wolves")
        host.sees("This squad is full.")
    }

    @Test
    fun tracksMyRequestsThroughADeclineAndAnAccept() {
        host.signUp(open = false)
        val me = Runner(host)
        val bo = Runner(host, "bo", "Bo")
        val owls = bo.create("Night Owls")
        val tagus = me.squadId("Tagus Striders")
        val toTagus = me.ask(tagus)
        val toOwls = me.ask(owls)
        host.command("tap Squad")
        host.sees("WAITING ON", "Tagus Striders", "Night Owls")
        // Marta decides for Tagus Striders, acting as its captain; going to Map and back makes the
        // tab reload and show the decline.
        Runner(host, "seed-marta", "Marta").decide(tagus, toTagus, "decline")
        host.command("tap Map")
        host.command("tap Squad")
        host.sees("Tagus Striders declined. Try another, or start your own.")
        bo.decide(owls, toOwls, "accept")
        host.command("tap Map")
        host.command("tap Squad")
        host.settle()
        host.sees("Night Owls", "Bo", "Leave squad")
    }

    @Test
    fun showsTheHubWithIdentityTilesAndRoster() {
        host.signUp(open = false)
        // Joins Tagus Striders directly over HTTP, so the tab opens on the hub with the user in
        // the roster.
        Runner(host).call("POST", "squads/join-by-code", """{"code":"TAGUS024"}""")
        host.command("tap Squad")
        host.sees("TAG", "Tagus Striders", "BLOCKS HELD", "CONTESTED", "MEMBERS", "Marta", "Captain", "Joao", "You")
        // Managing the invite code is the captain's.
        host.command("tap Invite a buddy")
        host.sees("Only the captain can manage the invite code.")
    }

    @Test
    fun takesTheCityAndContestedBlocksTheMapShows() {
        host.backend.contest("lisbon-A1", "ALF") // Tagus Striders' block, challenged
        host.signUp(open = false)
        host.command("allow")
        host.command("gps ${Backend.LAT} ${Backend.LNG}")
        Runner(host).call("POST", "squads/join-by-code", """{"code":"TAGUS024"}""")
        host.command("tap Squad")
        // Matches screen()'s layout: each node on its own line, indented by two spaces, so the
        // count sits just above its label.
        host.sees("  1\n  CONTESTED\n")
        host.command("tap Leave squad")
        // Leaving takes two taps, so the user is squadless before creating a new squad.
        host.command("tap Tap again to leave")
        // A Lisbon squad: TAG is Tagus Striders' in Lisbon, so the new squad takes another tag.
        host.type("Squad name", "Tagus Runners")
        host.command("tap Create squad")
        host.sees("TAA", "Tagus Runners")
    }

    @Test
    fun leavesTheSquadWithTwoTaps() {
        host.signUp(open = false)
        Runner(host).call("POST", "squads/join-by-code", """{"code":"TAGUS024"}""")
        host.command("tap Squad")
        host.command("tap Leave squad")
        host.sees("Tap again to leave")
        host.command("tap Tap again to leave")
        host.sees("No squad yet")
    }

    @Test
    fun tellsTheRestOfTheAppWhichSquadTheUserIsIn() {
        host.signUp()
        host.type("Squad name", "Night Owls")
        host.command("tap Create squad")
        // The invite sheet (shell) reads the squad the Squad tab reported.
        host.command("open https://runclub.example/s/TAGUS024")
        host.settle()
        host.sees("You're in Night Owls. Joining Tagus Striders leaves it.")
    }
}
