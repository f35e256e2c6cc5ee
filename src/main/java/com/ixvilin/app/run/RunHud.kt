/*
 * Formats run figures for display and chooses which nearby block counts as current. Pace reuses
 * the duration formatter, so a pace of 330 s per km prints as "5:30 /km".
 */
package com.ixvilin.app.run

import java.util.Locale
import kotlin.math.max

internal object RunHud {
    const val encirclementToastMs = 2_500L
    const val celebrationThumpMs = 550L
    const val contestTapGapMs = 120L

    fun duration(seconds: Double): String {
        // Negative input clamps to 0 and fractions truncate, so 3725.9 s gives 1:02:05.
        val total = max(0.0, seconds).toInt()
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val secs = total % 60
        return if (hours > 0) String.format("%d:%02d:%02d", hours, minutes, secs)
        else String.format("%d:%02d", minutes, secs)
    }

    fun pace(distanceMeters: Double, netSeconds: Double): String {
        // Needs more than 100 m, so 2000 m in 600 s gives 300 s per km, shown as "5:00 /km".
        if (distanceMeters <= 100 || netSeconds <= 0) return "—"
        return "${duration(netSeconds / (distanceMeters / 1000))} /km"
    }

    fun distanceKm(meters: Double): String =
        String.format(Locale.ROOT, "%.2f", max(0.0, meters) / 1000)

    fun currentBlockId(
        adjacent: List<String>,
        heat: Map<String, Double>,
        encircled: Set<String>
    ): String? = adjacent.minWithOrNull(
        compareBy<String> { it in encircled }
            .thenByDescending { heat[it] ?: 0.0 }
            .thenBy { it }
    )
}
