/*
 * Body for creating a report on a target, keyed in snake_case; note and includesCrest are optional
 * and default to null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CreateReportRequest(
    @Json(name = "target_type") val targetType: String,
    @Json(name = "target_id") val targetId: String,
    val reason: String,
    val note: String? = null,
    @Json(name = "includes_crest") val includesCrest: Boolean? = null,
)
