/*
 * Describes a city as exchanged in JSON, with snake_case keys mapped to camelCase properties;
 * launchDate may be absent or null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class City(
    val id: String,
    val slug: String,
    val name: String,
    @Json(name = "country_code") val countryCode: String,
    val centroid: GeoPoint,
    @Json(name = "is_live") val isLive: Boolean,
    @Json(name = "launch_date") val launchDate: String? = null,
)
