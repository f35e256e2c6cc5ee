/*
 * UI tests of the captain's side of the Squad tab and of moderation, run through Host against the
 * stub backend. Each test signs up through Host, then uses Runner objects as the app user or as
 * other runners to set up squads, join requests, blocks and crest clashes behind the screen over
 * raw HTTP calls. Host.command taps and types and Host.sees asserts what is or isn't showing.
 * Server-side effects are checked afterwards through Runner.call or Runner.squad. Server state is
 * arranged before tapping Squad, so the tab loads what the test set up.
 */
package com.ixvilin.app.squad

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.ixvilin.app.start.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Squad tab, part 2: the captain's requests, invite code, crest, rename, members, hand-over; moderation. */
@RunWith(RobolectricTestRunner::class)
class SquadCaptainTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * Launched lazily on first use; close ends it after each test.
     */
    private val host by lazy { Host(rule).launch() }

    @After
    fun close() = host.close()

    /** Signs up as the captain of a new "Night Owls"; returns the app user and the squad's id. */
    private fun captain(open: Boolean = true): Pair<Runner, String> {
        // The Squad tab is opened here only when asked, so callers can arrange requests first.
        host.signUp(open = false)
        val me = Runner(host)
        // create returns the new squad's id.
        val owls = me.create("Night Owls")
        if (open) host.command("tap Squad")
        return me to owls
    }

    /**
     * Reads the status of the runner's first join request from the server.
     */
    private fun status(runner: Runner) = runner.call("GET", "me/join-requests").getJSONArray("items").getJSONObject(0).getString("status")

    @Test
    fun reviewsRequestsAcceptingInOneTapAndDecliningInTwo() {
        val (me, owls) = captain(open = false)
        // Bo asks first, then Cy.
        val bo = Runner(host, "bo", "Bo").also { it.ask(owls) }
        val cy = Runner(host, "cy", "Cy").also { it.ask(owls) }
        host.command("tap Squad")
        host.sees("2 requests to join")
        host.command("tap 2 requests to join")
        host.sees("Requests", "Bo", "Cy")
        // The assertions below show this Accept lands on Cy's row and the Decline on Bo's.
        // Accepting takes one tap; declining also needs Confirm.
        host.command("tap Accept")
        host.command("tap Decline")
        host.sees("Confirm")
        host.command("tap Confirm")
        host.sees("No one's asked to join yet.")
        assertEquals("accepted", status(cy))
        assertEquals("declined", status(bo))
        // Two members: the captain and Cy.
        assertEquals(2, me.squad(owls).getJSONArray("members").length())
    }

    @Test
    fun showsWhyTheServerRefusedADecisionAndKeepsTheRow() {
        val (me, owls) = captain(open = false)
        val bo = Runner(host, "bo", "Bo").also { it.ask(owls) }
        host.command("tap Squad")
        host.command("tap 1 request to join")
        me.call("POST", "blocks/${bo.id}") // blocked elsewhere, after the page loaded
        host.command("tap Accept")
        // The server's refusal is shown and Bo's row stays.
        host.sees("You blocked this runner, so their request can't be accepted.", "Bo")
        // The refused accept changed nothing on the server.
        assertEquals("pending", status(bo))
    }

    @Test
    fun invitesWithACodeThatCanBeTurnedOff() {
        val (me, owls) = captain()
        host.command("tap Invite a buddy")
        // The test expects this POST to return the code already on screen, so the code is read
        // from the server and matched against the UI.
        val code = me.call("POST", "squads/$owls/invite-links").getJSONObject("invite_link").getString("code")
        // The code is shown as two groups split after its fourth character, e.g. ABCD1234 appears
        // as ABCD 1234.
        host.sees("${code.take(4)} ${code.drop(4)}", "Turn off this code")
        host.command("tap Share code link")
        val shared = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The intent inside the share chooser must carry the /s/ link for this code.
        assertTrue(shared.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/s/$code"))
        // Dy joins with the code while it is still live.
        Runner(host, "dy", "Dy").call("POST", "squads/join-by-code", """{"code":"$code"}""")
        // A turn-off the server never got says so and keeps the code.
        host.command("server off")
        host.command("tap Turn off this code")
        host.sees("Couldn't turn off this code. It still works. Try again.", "${code.take(4)} ${code.drop(4)}")
        host.command("server on")
        host.command("tap Turn off this code")
        // After the turn-off, asking again yields a different code.
        val fresh = me.call("POST", "squads/$owls/invite-links").getJSONObject("invite_link").getString("code")
        assertNotEquals(code, fresh)
        host.sees("${fresh.take(4)} ${fresh.drop(4)}")
        val refused = runCatching { Runner(host, "ey", "Ey").call("POST", "squads/join-by-code", """{"code":"$code"}""") }
        // The old code is now refused with squad.invite_code_invalid.
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("squad.invite_code_invalid"))
    }

    @Test
    fun editsTheTagAndTakesTheSuggestedFreeTagWhenItIsTaken() {
        host.signUp(open = false)
        // Bo's squad claims the tag OWL first.
        Runner(host, "bo", "Bo").create("Owl Club") // tagged OWL
        Runner(host).create("Night Owls")
        host.command("tap Squad")
        host.command("tap Edit crest")
        // Replaces NIG in the tag field with the taken OWL, then steps through five Next taps to
        // reach Save.
        host.type("NIG", "OWL")
        repeat(5) { host.command("tap Next") }
        host.command("tap Save crest")
        // The server suggests a free tag and names the one that is taken.
        host.sees("OWA is free — OWL is taken.")
        host.command("tap Use OWA")
        // After taking OWA, the steps are walked again before saving.
        repeat(5) { host.command("tap Next") }
        host.command("tap Save crest")
        host.sees("OWA", "Night Owls")
        // The editor closed, so the save went through.
        host.sees("Save crest", shown = false)
    }

    @Test
    fun takesTheServersFreeCrestWhenTheChosenOneIsTaken() {
        val (me, owls) = captain(open = false)
        val bo = Runner(host, "bo", "Bo")
        val club = bo.create("Owl Club")
        // Owl Club takes Night Owls' crest with the Pale division, so choosing Pale collides.
        val mine = me.squad(owls).getJSONObject("squad").getJSONObject("crest")
        // Copies shape, field, charge and emblem as JSON pairs, so Owl Club gets Night Owls' crest
        // with only the division set to pale.
        val taken = listOf("shape", "field", "charge", "emblem").joinToString(",") { "\"$it\":\"${mine.getString(it)}\"" }
        bo.call("PATCH", "squads/$club/crest", """{$taken,"division":"pale"}""")
        host.command("tap Squad")
        host.command("tap Edit crest")
        // Two steps in, Pale is chosen, then three more steps reach Save.
        repeat(2) { host.command("tap Next") }
        host.command("tap Pale")
        repeat(3) { host.command("tap Next") }
        host.command("tap Save crest")
        // Saving the clashing crest offers the server's free alternative.
        host.sees("Use it")
        // A second Save takes that offer.
        host.command("tap Save crest")
        host.sees("Save crest", shown = false)
        val saved = me.squad(owls).getJSONObject("squad").getJSONObject("crest")
        val theirs = bo.squad(club).getJSONObject("squad").getJSONObject("crest")
        // The saved crest differs from the rival's but keeps the original emblem.
        assertNotEquals(theirs.toString(), saved.toString())
        assertEquals(mine.getString("emblem"), saved.getString("emblem"))
    }

    @Test
    fun renamesTheSquadFromTheRenameRequiredBanner() {
        captain(open = false)
        // Flags the squad on the backend as needing a new name, which brings up the banner.
        host.command("require-rename Night Owls")
        host.command("tap Squad")
        host.command("tap Rename")
        host.type("New squad name", "Admin Larks")
        host.command("tap Save")
        // Admin Larks is refused by the server's name rules.
        host.sees("That name isn't allowed. Try another.")
        host.type("New squad name", "Night Larks")
        host.command("tap Save")
        host.sees("Night Larks")
        host.sees("Night Owls", shown = false)
    }

    @Test
    fun seesThePendingRequestAfterSigningInAgain() {
        // A unique email, so each sign-in returns to this same account.
        val email = "cap${System.nanoTime()}@mail.example"
        host.signUp(open = false, email = email)
        val owls = Runner(host).create("Night Owls")
        host.command("tap Squad") // the squad is cached for this user
        Runner(host, "bo", "Bo").ask(owls)
        // The cached squad paints before the user loads; whichever lands first, the inbox loads.
        repeat(3) {
            FirebaseAuth.getInstance().signOut()
            host.settle()
            host.type("Email", email)
            host.type("Password", "secret1")
            host.command("tap SIGN IN")
            host.settle(1500)
            host.command("tap Squad")
            host.sees("1 request to join")
        }
    }

    @Test
    fun removesAMemberAfterConfirming() {
        val (me, owls) = captain(open = false)
        Runner(host, "bo", "Bo").joinVia(me, owls)
        Runner(host, "cy", "Cy").joinVia(me, owls)
        host.command("tap Squad")
        // The member count in screen text: 3 for the captain, Bo and Cy.
        host.sees("  3\n  MEMBERS\n")
        host.command("tap Bo")
        host.command("tap Remove")
        host.sees("Remove Bo from the squad?")
        // The second Remove confirms in the dialog.
        host.command("tap Remove")
        host.sees("Bo", shown = false)
        // The removal ran to its end: the squad was loaded again.
        host.sees("  2\n  MEMBERS\n")
        assertEquals(2, me.squad(owls).getJSONArray("members").length())
    }

    @Test
    fun handsOverCaptaincyThenLeaves() {
        val (me, owls) = captain(open = false)
        val bo = Runner(host, "bo", "Bo").also { it.joinVia(me, owls) }
        host.command("tap Squad")
        host.command("tap Hand over captaincy")
        host.command("tap Bo")
        host.command("tap Hand over")
        // Handing over also leaves the squad, so the tab falls back to its empty state.
        host.sees("No squad yet")
        // Bo is now captain on the server.
        assertEquals(bo.id, bo.squad(owls).getJSONObject("squad").getString("captain_user_id"))
    }

    @Test
    fun reportsASquadAppealsARefusedNameAndBlocksARunner() {
        host.signUp()
        val me = Runner(host)
        host.command("tap Browse squads")
        host.command("tap More")
        host.command("tap Report squad")
        host.command("tap Spam or scam")
        host.command("tap Send")
        // The report reached the server.
        host.sees("Report sent.")
        // An appeal of a refused squad name reaches the server as a report on the user.
        host.command("back")
        // Admin Runners is refused, which offers an Appeal.
        host.type("Squad name", "Admin Runners")
        host.command("tap Create squad")
        host.command("tap Appeal")
        host.type("What should we have allowed?", "It is our street name")
        host.command("tap Send")
        host.sees("Sent.")
        // A second user report with reason other is refused as report.duplicate, which shows the
        // appeal was stored as such a report.
        val again = runCatching { me.call("POST", "reports", """{"target_type":"user","target_id":"${me.id}","reason":"other"}""") }
        assertTrue(again.exceptionOrNull()!!.message!!.contains("report.duplicate"))
        // Block a runner from the roster.
        host.type("Squad code", "TAGUS024")
        host.command("tap Request to join")
        host.command("tap More")
        host.command("tap Block runner")
        host.command("tap Block")
        host.sees("Blocked runner")
    }
}
