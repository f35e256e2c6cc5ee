/*
 * Describes a named polygon within a city, with its perimeter, area and multipliers, as decoded
 * from snake_case JSON. asBlock copies every field into a Block, and id becomes runslotId.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * When their keys are absent, seedMultiplier falls back to 1.0 and the other optional fields fall
 * back to null.
 */
@JsonClass(generateAdapter = true)
data class Runslot(
    val id: String,
    @Json(name = "city_id") val cityId: String,
    val name: String? = null,
    val geometry: GeoPolygon,
    @Json(name = "perimeter_m") val perimeterM: Double,
    @Json(name = "area_m2") val areaM2: Double,
    @Json(name = "seed_multiplier") val seedMultiplier: Double = 1.0,
    @Json(name = "current_multiplier") val currentMultiplier: Double? = null,
    @Json(name = "interior_point") val interiorPoint: GeoPoint? = null,
    @Json(name = "inset_perimeter_m") val insetPerimeterM: Double? = null,
    @Json(name = "inset_area_m2") val insetAreaM2: Double? = null,
) {
    /** Converts this runslot to a [Block]. */
    fun asBlock(): Block = Block(
        runslotId = id,
        cityId = cityId,
        name = name,
        geometry = geometry,
        perimeterM = perimeterM,
        areaM2 = areaM2,
        seedMultiplier = seedMultiplier,
        currentMultiplier = currentMultiplier,
        interiorPoint = interiorPoint,
        insetPerimeterM = insetPerimeterM,
        insetAreaM2 = insetAreaM2,
    )
}
