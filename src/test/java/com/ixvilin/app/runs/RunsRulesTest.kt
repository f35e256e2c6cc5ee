/*
 * Unit checks of the pure rules behind the Runs tab. RunReupload.reason picks why a run may be
 * uploaded again, and a run's verdict turns the server's answer into badge and detail text.
 * RunsFilter and RunsList.visible split runs into Solo and Squad, and RunsList.title and dateLabel
 * name rows from a timestamp and a zone. RunsList.pollVerdicts sets the pace of verdict polling.
 * Each test builds LocalRun rows through one helper and asserts only on returned values, so the
 * tests share no state.
 */
package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneOffset

/** The rules the Runs tab rests on: which runs offer "Upload again", verdict badges, filters, titles, polling. */
@RunWith(RobolectricTestRunner::class)
class RunsRulesTest {
    /**
     * Every row shares id r1, user u1, start 0 and end 1, and by default is validated with no
     * squad, server answer, verdict or skip reason. Each call names only what its case varies.
     */
    private fun run(status: String = "validated", squadId: String? = null, serverStatus: String? = null, counts: Boolean? = null,
        reason: String? = null, skip: String? = null) =
        LocalRun("r1", "u1", squadId, 0L, 1L, status, serverStatus = serverStatus, countsForTerritory = counts, rejectionReason = reason, skipReason = skip)

    @Test
    fun uploadAgainIsOfferedForRefusedRunsAndForSoloRunsOnceTheRunnerHasASquad() {
        // A refused run qualifies as Rejected even though the runner now has no squad.
        assertEquals(ReuploadReason.Rejected, RunReupload.reason(run("failed", squadId = "s1"), hasSquad = false, trackPoints = 40))
        assertEquals(ReuploadReason.CountedWithoutSquad, RunReupload.reason(run(), hasSquad = true, trackPoints = 40))
        // Each case from here yields null: a solo run without a squad, a run already tied to a
        // squad, one still uploading, one with no track points, and one the app skipped.
        assertNull(RunReupload.reason(run(), hasSquad = false, trackPoints = 40))
        assertNull(RunReupload.reason(run(squadId = "s1"), hasSquad = true, trackPoints = 40))
        assertNull(RunReupload.reason(run("uploading"), hasSquad = true, trackPoints = 40))
        assertNull(RunReupload.reason(run("failed"), hasSquad = true, trackPoints = 0))
        assertNull(RunReupload.reason(run("failed", skip = "too_short"), hasSquad = true, trackPoints = 40))
    }

    @Test
    fun verdictBadgesAndFiltersFollowTheServersAnswer() {
        // Badges follow the server status and the counts flag: validated and counting is Counted,
        // validated without counting is No score yet, and rejected is Not counted with the reason
        // quoted in the detail.
        assertEquals("Counted", run(squadId = "s1", serverStatus = "validated", counts = true).verdict.badgeText)
        assertEquals("No score yet", run(serverStatus = "validated", counts = false).verdict.badgeText)
        val rejected = run("failed", squadId = "s1", serverStatus = "rejected", counts = false, reason = "implausible_speed")
        assertEquals("Not counted", rejected.verdict.badgeText)
        assertEquals("The server didn't count this run (implausible_speed).", rejected.verdict.detailText)
        // A queued answer reads Processing and is still pending.
        assertEquals("Processing" to true, run(serverStatus = "queued").verdict.let { it.badgeText to it.isPending })
        // A skipped run that is still uploading gets no badge at all.
        assertNull(run("uploading", serverStatus = "pending", skip = "too_brief").verdict.badgeText)
        // A squad run the server says doesn't count is listed under Solo; before any answer the squad decides.
        val runs = listOf(rejected, run(squadId = "s1"), run())
        // The rows are, in order: the rejected squad run, a squad run with no answer yet, and a
        // solo run.
        assertEquals(listOf(true, false, true), runs.map { RunsFilter.Solo.matches(it) })
        assertEquals(listOf(false, true, false), runs.map { RunsFilter.Squad.matches(it) })
        // visible keeps the input order and drops the rows the filter refuses.
        assertEquals(listOf(rejected), RunsList.visible(listOf(rejected, run(squadId = "s1")), RunsFilter.Solo))
    }

    @Test
    fun rowsAreTitledByTheHourAndDatedRelativeToToday() {
        val day = LocalDate.of(2026, 3, 9)
        // Epoch millis for the given hour in UTC; titles are also asked in UTC, so there is no
        // zone shift.
        fun ms(hour: Int, date: LocalDate = day) = date.atTime(hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        // The sampled hours place the edges: 4 is Night, 5 and 11 are Morning, 12 is Afternoon, 17
        // is Evening and 21 is Night again.
        assertEquals(listOf("Night run", "Morning run", "Morning run", "Afternoon run", "Evening run", "Night run"),
            listOf(4, 5, 11, 12, 17, 21).map { RunsList.title(ms(it), ZoneOffset.UTC) })
        // Two days back is neither Today nor Yesterday, so it shows the month and day.
        assertEquals(listOf("Today", "Yesterday", "Mar 7"),
            listOf(day, day.minusDays(1), day.minusDays(2)).map { RunsList.dateLabel(ms(9, it), day, ZoneOffset.UTC) })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun pendingVerdictsArePolledEveryFifteenSecondsEightTimes() = runTest {
        // runTest uses virtual time, so the delays move currentTime forward without real waiting,
        // and each stamp is the virtual clock at the moment of the callback.
        val at = mutableListOf<Long>()
        RunsList.pollVerdicts { at += currentTime }
        // The expected stamps are 15000, 30000 and so on up to 120000 ms: eight calls, the first
        // after one full interval and none at zero.
        assertEquals((1..8).map { it * 15_000L }, at)
    }
}
