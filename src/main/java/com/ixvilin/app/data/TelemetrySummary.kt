/*
 * Holds peak and latest memory footprint with a sample count and last time, and renders the latest
 * reading as text.
 */
package com.ixvilin.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class TelemetrySummary(
    val peakFootprintMb: Double,
    val lastFootprintMb: Double,
    val sampleCount: Int,
    val lastSampleAtMs: Long,
) {
    /**
     * Rounds the footprint to whole megabytes, so 41.6 shows as 42 MB, and prints the time as
     * 24-hour HH:mm in the device zone.
     */
    fun lastSeenText(): String =
        "last seen ${Math.round(lastFootprintMb)} MB at ${clock.format(Instant.ofEpochMilli(lastSampleAtMs))}"

    private companion object {
        val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    }
}
