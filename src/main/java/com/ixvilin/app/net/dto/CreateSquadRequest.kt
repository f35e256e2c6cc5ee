package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * name is required; city_id may be absent or null.
 */
@JsonClass(generateAdapter = true)
data class CreateSquadRequest(
    val name: String,
    @Json(name = "city_id") val cityId: String? = null,
)
