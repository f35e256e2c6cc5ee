package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * Memory footprint telemetry sent alongside a run upload.
 * - `peakFootprintMb`/`lastFootprintMb`: footprint readings, in MB.
 * - `sampleCount`: number of samples observed.
 * - `lastSampleAt`: instant of the last sample.
 */
@JsonClass(generateAdapter = true)
data class RunTelemetry(
    @Json(name = "peak_footprint_mb") val peakFootprintMb: Double,
    @Json(name = "last_footprint_mb") val lastFootprintMb: Double,
    @Json(name = "sample_count") val sampleCount: Int,
    @Json(name = "last_sample_at") val lastSampleAt: Instant,
)
