/*
 * Builds the title and body of the run notification from the run state. The title shows the pause
 * or encirclement status, and the body joins distance, gross duration and current heat.
 */
package com.ixvilin.app.run

import java.util.Locale
import kotlin.math.max

internal data class RunNotificationContent(
    val title: String,
    val text: String
) {
    companion object {
        fun of(state: RunState, encircledBlockName: String?): RunNotificationContent = RunNotificationContent(
            title = event(state.isPaused, encircledBlockName, state.latestEvent != null) ?: "IXVILIN Run",
            text = "${distance(state.distanceMeters)} · ${RunHud.duration(state.durations.grossSeconds)} · ${heat(state.currentHeat)}"
        )

        fun distance(meters: Double): String {
            val safe = max(0.0, meters)
            // Below 1 km it rounds to whole metres, so 999.6 m shows "1000 m". From 1000 m on it
            // uses one decimal, so 1234 m gives "1.2 km".
            return if (safe < 1_000) "${Math.round(safe)} m"
            else String.format(Locale.ROOT, "%.1f km", safe / 1_000)
        }

        /**
         * Clamped to 0..100 before rounding, so 130.4 shows "100%".
         */
        fun heat(percent: Double): String = "${Math.round(percent.coerceIn(0.0, 100.0))}%"

        /**
         * Paused wins over any event. Null makes the title fall back to "IXVILIN Run".
         */
        fun event(isPaused: Boolean, encircledBlockName: String?, hasEvent: Boolean): String? = when {
            isPaused -> "⏸ Paused"
            !hasEvent -> null
            // An event with no block name still gets the generic encircled title.
            encircledBlockName != null -> "⚔ Encircled $encircledBlockName"
            else -> "⚔ Block encircled"
        }
    }
}
