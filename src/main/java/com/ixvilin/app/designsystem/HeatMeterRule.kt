package com.ixvilin.app.designsystem

import kotlin.math.min

/**
 * Pure data logic for the HeatMeter: how a 0–100 heat value is clamped to a track fraction and
 * formatted, and which 10% deciles (and the contest threshold) a change in heat crosses.
 *
 * Constants (the scale is fixed 0–100, so these are absolute positions, not derived):
 *  - [contestNotchPercent] — 95%: the contest threshold.
 *
 * Values past 100% are clamped hard at 100%: the fill reaches the right edge of the track but
 * never goes beyond it.
 */
object HeatMeterRule {
    /** The 95% contest threshold — a fixed marker on the track. Absolute on the 0–100 scale, so
     * it lands at 95% of the track regardless of the current value. */
    const val contestNotchPercent: Double = 95.0

    /** Zero-decimal percentage text (e.g. "52%") of the heat clamped to 0–100. */
    fun valueText(heat: Double): String {
        // Clamping comes before formatting, so 120 shows "100%" and -5 shows "0%". "%.0f" rounds,
        // so 52.4 shows "52%".
        val percent = heat.coerceIn(0.0, 100.0)
        return "%.0f%%".format(percent)
    }

    /** The filled fraction of the track: heat clamped to [0, 100], expressed 0.0–1.0. An overflow
     * past 100% returns 1.0 (the fill reaches, and only reaches, the right edge). */
    fun fraction(heat: Double): Double = heat.coerceIn(0.0, 100.0) / 100.0

    /** Decile percentage ticks: the whole 10% gridlines crossed by a change from [previous]
     * to [current] (e.g. 20→47 ticks 30/40). Excludes 0 and 100 (track ends). A current above
     * 100 clamps to the top decile (90). An unchanged or shrinking value crosses no tick.
     * Crossing the 95% contest threshold appends [Tick.ContestThreshold]. */
    fun ticks(previous: Double, current: Double): List<Tick> {
        if (current <= previous) return emptyList()
        // A decile equal to previous is already reached and is not ticked again. Previous 20 or 27
        // both start at 3.
        val firstDecile = (previous / 10.0).toInt() + 1 // first gridline above previous
        // A current of 100 or 120 becomes 99.999, giving lastDecile 9 rather than 10.
        val topCurrent = min(current, 99.999) // a full 100 is the right edge, not a tick
        val lastDecile = (topCurrent / 10.0).toInt()
        val out = mutableListOf<Tick>()
        for (decile in firstDecile..lastDecile) {
            // The range check drops the 0 and 100 track ends.
            if (decile in 1..9) out.add(Tick.Decile(percent = decile * 10))
        }
        // Crossing the 95% contest threshold adds the threshold tick.
        if (previous < contestNotchPercent && current >= contestNotchPercent) out.add(Tick.ContestThreshold)
        // The threshold tick follows any deciles, e.g. 88→96 yields Decile(90) then
        // ContestThreshold.
        return out
    }

    sealed interface Tick {
        data class Decile(val percent: Int) : Tick
        data object ContestThreshold : Tick
    }
}
