/*
 * Ground event record read from snake_case JSON keys that @Json maps to properties. Only squadId
 * may be absent or null. occurredAt needs an Instant adapter registered with Moshi.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

@JsonClass(generateAdapter = true)
data class GroundEvent(
  val id: String,
  @Json(name = "run_id") val runId: String,
  @Json(name = "squad_id") val squadId: String? = null,
  @Json(name = "runslot_id") val runslotId: String,
  @Json(name = "city_id") val cityId: String,
  @Json(name = "coverage_m") val coverageM: Double,
  @Json(name = "encircled_bonus_m") val encircledBonusM: Double,
  @Json(name = "closed_loop") val closedLoop: Boolean,
  @Json(name = "ground_points") val groundPoints: Double,
  @Json(name = "occurred_at") val occurredAt: Instant,
)
