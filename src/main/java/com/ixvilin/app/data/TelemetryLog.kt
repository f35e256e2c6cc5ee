/*
 * Holds a run's telemetry samples, appending by copy while keeping only the newest 720, and
 * condenses them into a summary.
 */
package com.ixvilin.app.data

/**
 * The telemetry log stored per run, capped to the newest [maxSamples] samples.
 */
data class TelemetryLog(val samples: List<TelemetrySample> = emptyList()) {
    /**
     * With 720 samples, appending one drops the oldest, so the size stays 720.
     */
    fun appended(sample: TelemetrySample) = TelemetryLog((samples + sample).takeLast(maxSamples))

    val summary: TelemetrySummary?
        get() {
            val last = samples.lastOrNull() ?: return null
            // Missing footprints read as 0.0.
            return TelemetrySummary(
                peakFootprintMb = samples.mapNotNull { it.footprintMb }.maxOrNull() ?: 0.0,
                lastFootprintMb = last.footprintMb ?: 0.0,
                sampleCount = samples.size,
                lastSampleAtMs = last.atMs,
            )
        }

    companion object {
        const val maxSamples = 720
    }
}
