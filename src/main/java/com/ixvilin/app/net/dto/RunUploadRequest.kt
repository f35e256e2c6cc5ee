package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * Run upload body.
 *
 * - Additive, optional keys: `durationGrossS` / `durationNetS` carry the gross and net run
 *   durations in seconds; `recovered` / `recoveryReason` mark a recovered run; `telemetry`
 *   carries the footprint telemetry. Every additive field defaults to `null`.
 */
@JsonClass(generateAdapter = true)
data class RunUploadRequest(
    @Json(name = "client_run_id") val clientRunId: String,
    @Json(name = "started_at") val startedAt: Instant,
    @Json(name = "ended_at") val endedAt: Instant,
    val track: List<TrackPoint>,
    @Json(name = "closed_loop") val closedLoop: Boolean,
    @Json(name = "client_app_version") val clientAppVersion: String,
    @Json(name = "client_device_fingerprint") val clientDeviceFingerprint: String? = null,
    // Additive (optional):
    // gross duration, s.
    @Json(name = "duration_gross_s") val durationGrossS: Int? = null,
    // net duration, s.
    @Json(name = "duration_net_s") val durationNetS: Int? = null,
    val recovered: Boolean? = null,
    @Json(name = "recovery_reason") val recoveryReason: String? = null,
    val telemetry: RunTelemetry? = null,
) {
    /** True when any additive optional key is set. */
    val carriesAdditiveKeys: Boolean
        get() =
            durationGrossS != null ||
                durationNetS != null ||
                recovered != null ||
                recoveryReason != null ||
                telemetry != null

    /** Copy with every additive key cleared. */
    fun withoutAdditiveKeys(): RunUploadRequest =
        copy(
            durationGrossS = null,
            durationNetS = null,
            recovered = null,
            recoveryReason = null,
            telemetry = null,
        )
}
