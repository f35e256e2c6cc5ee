package com.ixvilin.app.run

import com.ixvilin.app.runengine.AdjacencyDetector
import com.ixvilin.app.runengine.Coordinate

/**
 * Decides whether resuming a finished run is offered: only within a time window after
 * it ended and only when the runner is close to its last fix.
 */
object RunResumeWindow {
    const val withinMs: Long = 30 * 60_000L
    const val proximityMeters: Double = 200.0

    /**
     * The check is strict, so a run that ended exactly 1,800,000 ms ago is out of time.
     */
    fun isInTime(endedAtMs: Long, nowMs: Long): Boolean = nowMs - endedAtMs < withinMs

    fun isInReach(lastFix: Coordinate?, runnerAt: Coordinate?): Boolean {
        val last = lastFix ?: return false
        val now = runnerAt ?: return false
        return AdjacencyDetector.haversineMeters(last, now) <= proximityMeters
    }

    fun isOffered(endedAtMs: Long, lastFix: Coordinate?, nowMs: Long, runnerAt: Coordinate?): Boolean =
        isInTime(endedAtMs, nowMs) && isInReach(lastFix, runnerAt)

    /**
     * Clamped at zero. For example, ten minutes after the end this returns 1200.0.
     */
    fun secondsRemaining(endedAtMs: Long, nowMs: Long): Double =
        maxOf(0L, withinMs - (nowMs - endedAtMs)).toDouble() / 1000.0
}
