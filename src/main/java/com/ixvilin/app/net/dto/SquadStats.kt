/*
 * Holds three optional squad figures read from snake_case JSON keys, each null when its key is
 * absent.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SquadStats(
    @Json(name = "ground_30d") val ground30d: Double? = null,
    @Json(name = "bastion_count") val bastionCount: Int? = null,
    @Json(name = "city_rank") val cityRank: Int? = null,
)
