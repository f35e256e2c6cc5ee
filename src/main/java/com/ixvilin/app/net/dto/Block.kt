/*
 * Moshi-mapped record in which runslot_id, city_id, geometry, perimeter_m and area_m2 are
 * required. Absent optional keys become null, and an absent seed_multiplier becomes 1.0; because
 * seed_multiplier is non-nullable, an explicit JSON null for it is rejected rather than defaulted.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Block(
    @Json(name = "runslot_id") val runslotId: String,
    @Json(name = "city_id") val cityId: String,
    @Json(name = "city_slug") val citySlug: String? = null,
    val name: String? = null,
    val geometry: GeoPolygon,
    @Json(name = "perimeter_m") val perimeterM: Double,
    @Json(name = "area_m2") val areaM2: Double,
    @Json(name = "seed_multiplier") val seedMultiplier: Double = 1.0,
    @Json(name = "current_multiplier") val currentMultiplier: Double? = null,
    @Json(name = "interior_point") val interiorPoint: GeoPoint? = null,
    @Json(name = "inset_perimeter_m") val insetPerimeterM: Double? = null,
    @Json(name = "inset_area_m2") val insetAreaM2: Double? = null,
)
