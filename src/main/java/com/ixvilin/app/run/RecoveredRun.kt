package com.ixvilin.app.run

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A run that was finalized after the process died mid-run, surfaced so the runner knows
 * it wasn't lost. It carries the summary only.
 */
data class RecoveredRun(
    val clientRunId: String,
    val startedAtMs: Long,
    val distanceMeters: Double,
    val elapsedSeconds: Double,
    val blocksTouched: Int,
) {
    /** User-facing line, e.g. "Your run from 08:15 was interrupted — we saved 3.2 km." */
    val message: String
        get() {
            // The Instant carries no zone, so the formatter's zone decides the printed hour and
            // minute.
            val time = timeFormatter.format(Instant.ofEpochMilli(startedAtMs))
            return "Your run from $time was interrupted — we saved ${RunHud.distanceKm(distanceMeters)} km."
        }

    private companion object {
        /**
         * The zone is read once, when this companion first loads, so a later change of device zone
         * does not change the printed time.
         */
        val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    }
}
