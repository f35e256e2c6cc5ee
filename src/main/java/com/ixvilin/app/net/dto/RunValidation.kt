/*
 * Holds one run's validation result read from snake_case JSON; only the run id, decision and
 * validation time are required.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * Each optional field defaults to null when its key is absent.
 */
@JsonClass(generateAdapter = true)
data class RunValidation(
    @Json(name = "run_id") val runId: String,
    val decision: String,
    @Json(name = "physics_check") val physicsCheck: String? = null,
    @Json(name = "gps_quality") val gpsQuality: String? = null,
    @Json(name = "sensor_consistency") val sensorConsistency: String? = null,
    val flags: Map<String, Any?>? = null,
    @Json(name = "validated_at") val validatedAt: Instant,
)
