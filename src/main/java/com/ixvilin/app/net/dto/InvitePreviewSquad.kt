/*
 * Squad summary shown in an invite preview. id and name are required. The other fields fall back
 * to defaults when absent: memberCap becomes 24 and the rest become null. Several fields are read
 * from snake_case keys.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InvitePreviewSquad(
    val id: String,
    val name: String,
    val tag: String? = null,
    val crest: Crest? = null,
    @Json(name = "color_hex") val colorHex: String? = null,
    @Json(name = "member_count") val memberCount: Int? = null,
    @Json(name = "member_cap") val memberCap: Int = 24,
    @Json(name = "city_slug") val citySlug: String? = null,
    @Json(name = "city_name") val cityName: String? = null,
)
