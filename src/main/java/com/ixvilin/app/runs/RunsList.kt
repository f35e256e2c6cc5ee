/*
 * Builds text for the runs list: filtering, totals, time-of-day titles, date labels, territory
 * stats, a resume countdown and pace. Distance, duration and pace formatting is delegated to
 * RunHud. The time helpers take a zone and a today date, so their output depends on what the
 * caller passes. hasPendingVerdicts and pollVerdicts are separate, and the caller decides when
 * polling runs.
 */
package com.ixvilin.app.runs

import com.ixvilin.app.data.LocalRun
import com.ixvilin.app.run.RunHud
import com.ixvilin.app.run.RunResumeWindow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.delay

/**
 * Pure presentation helpers for the Runs list.
 */
object RunsList {
    /**
     * Eight ticks of 15 s each means polling stops after two minutes.
     */
    const val pollIntervalMs = 15_000L
    const val pollMaxTicks = 8

    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    private val dayFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH)

    /**
     * Applies the same rules as RunsFilter.matches, kept here separately, so any rule change must
     * be made in both.
     */
    fun visible(runs: List<LocalRun>, filter: RunsFilter): List<LocalRun> = when (filter) {
        RunsFilter.All -> runs
        RunsFilter.Squad -> runs.filter { it.isSquadVisible }
        RunsFilter.Solo -> runs.filter { !it.isSquadVisible }
    }

    fun hasPendingVerdicts(runs: List<LocalRun>): Boolean =
        runs.any { it.verdict.isPending }

    /** Calls [refresh] after every [pollIntervalMs], [pollMaxTicks] times. */
    suspend fun pollVerdicts(refresh: suspend () -> Unit) {
        // The delay comes first, so the first refresh happens at 15 s. Cancelling the calling
        // coroutine during a delay ends polling early.
        repeat(pollMaxTicks) {
            delay(pollIntervalMs)
            refresh()
        }
    }
    fun subtitle(runs: List<LocalRun>): String {
        if (runs.isEmpty()) return "No runs yet"
        // Only exactly one run takes the singular. The total goes through kilometers, so a sum
        // under 10 m reads "< 10 m".
        val unit = if (runs.size == 1) "run" else "runs"
        return "${runs.size} $unit · ${kilometers(runs.sumOf { it.distanceM })} all time"
    }

    fun kilometers(meters: Double): String =
        if (meters < 10.0) "< 10 m" else "${RunHud.distanceKm(meters)} km"

    fun title(startedAtMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // The hour is taken in the given zone: 04:59 gives "Night run", 05:00 "Morning run", 16:59
        // "Afternoon run", and 21:00 "Night run".
        val hour = Instant.ofEpochMilli(startedAtMs).atZone(zone).hour
        return when (hour) {
            in 5..11 -> "Morning run"
            in 12..16 -> "Afternoon run"
            in 17..20 -> "Evening run"
            else -> "Night run"
        }
    }

    fun dateLabel(atMs: Long, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String {
        val date = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
        // Compares calendar dates in the zone. Anything older than yesterday shows an English
        // month abbreviation and day, with no year.
        return when (date) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> dayFormatter.format(date)
        }
    }

    fun rowSubtitle(run: LocalRun, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String {
        val moment = Instant.ofEpochMilli(run.startedAtMs).atZone(zone)
        return "${dateLabel(run.startedAtMs, today, zone)} · ${timeFormatter.format(moment)} · ${kilometers(run.distanceM)}"
    }

    /**
     * Returns the blocks text and an optional loop text: (1, 0) gives "1 block" and null, and (3,
     * 2) gives "3 blocks" and "2 looped".
     */
    fun territoryLine(blocksTouched: Int, looped: Int): Pair<String, String?> {
        val blocks = "$blocksTouched block${if (blocksTouched == 1) "" else "s"}"
        return blocks to looped.takeIf { it > 0 }?.let { "$it looped" }
    }

    /** Headline stat: loops when present, otherwise the block count. */
    fun territoryStat(blocksTouched: Int, looped: Int): Triple<String, String, Boolean> {
        // The Triple holds the number, its label, and whether that stat is loops.
        return if (looped > 0) {
            Triple(looped.toString(), "looped", true)
        } else {
            Triple(blocksTouched.toString(), if (blocksTouched == 1) "block" else "blocks", false)
        }
    }

    fun continueFoot(endedAtMs: Long, nowMs: Long): String {
        // Seconds are turned into minutes rounded up, so 61 s gives "2 more minutes". Zero or less
        // still reads "1 more minute".
        val minutes = ceil(RunResumeWindow.secondsRemaining(endedAtMs, nowMs) / 60).toInt()
        val remaining = if (minutes <= 1) "1 more minute" else "$minutes more minutes"
        return "Pick it back up for $remaining, near where you stopped."
    }

    fun duration(seconds: Double): String = RunHud.duration(seconds)

    /** Pace without the " /km" suffix. */
    fun pace(meters: Double, netSeconds: Double): String {
        val raw = RunHud.pace(meters, netSeconds)
        // The suffix is only removed when it is present, so other output from RunHud passes
        // through unchanged.
        return raw.removeSuffix(" /km")
    }
}
