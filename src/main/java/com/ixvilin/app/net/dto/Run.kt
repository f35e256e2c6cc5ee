/*
 * Models one run as sent by the server. Moshi's generated adapter maps the snake_case JSON keys
 * named in @Json onto camelCase properties, and properties with defaults may be missing from the
 * payload. The getter countsForTerritoryResolved covers an absent counts_for_territory: for
 * example, squad_id "s1" with status "validated" gives true, while an explicit false still wins.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * The generated adapter needs a Moshi instance that can read Instant, because Moshi has no
 * built-in java.time support. Non-null fields without defaults, such as started_at, must be
 * present or decoding fails.
 */
@JsonClass(generateAdapter = true)
data class Run(
    val id: String,
    @Json(name = "user_id")      val userId: String,
    @Json(name = "squad_id")     val squadId: String? = null,
    @Json(name = "city_id")      val cityId: String? = null,
    @Json(name = "started_at")   val startedAt: Instant,
    @Json(name = "ended_at")     val endedAt: Instant,
    @Json(name = "duration_s")   val durationS: Int,
    @Json(name = "duration_net_s") val durationNetS: Int? = null,
    @Json(name = "distance_m")   val distanceM: Double,
    @Json(name = "avg_pace_s_per_km") val avgPaceSPerKm: Double? = null,
    @Json(name = "closed_loop")  val closedLoop: Boolean,
    @Json(name = "loop_perimeter_m") val loopPerimeterM: Double? = null,
    @Json(name = "loop_area_m2") val loopAreaM2: Double? = null,
    val status: String,
    @Json(name = "contributes_to_dominance") val contributesToDominance: Boolean = false,
    @Json(name = "uploaded_at")  val uploadedAt: Instant,
    @Json(name = "rejection_reason") val rejectionReason: String? = null,
    /** Optional; when absent, [countsForTerritoryResolved] derives the value. */
    @Json(name = "counts_for_territory") val countsForTerritory: Boolean? = null,
    @Json(name = "attribution_deadline") val attributionDeadline: Instant? = null,
    @Json(name = "attributed_at") val attributedAt: Instant? = null,
    val revision: Int? = null,
    @Json(name = "revised_at") val revisedAt: Instant? = null,
) {
    /**
     * Whether this run counts for territory. Prefers the explicit field;
     * otherwise a validated run with a squad counts.
     */
    val countsForTerritoryResolved: Boolean
        get() = countsForTerritory ?: (squadId != null && status == "validated")
}
