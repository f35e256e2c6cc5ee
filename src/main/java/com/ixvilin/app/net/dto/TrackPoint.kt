/*
 * Holds one track sample: t, lat and lon have no defaults and must be present, while the other
 * four fields default to null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TrackPoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double? = null,
    @Json(name = "acc_m") val accM: Double? = null,
    @Json(name = "speed_mps") val speedMps: Double? = null,
    val gap: Boolean? = null,
)
