/*
 * Describes a user as read from JSON: @Json maps snake_case keys, and only id, nickname and
 * color_hex must be present, while the rest fall back to their defaults.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

@JsonClass(generateAdapter = true)
data class User(
    val id: String,
    val nickname: String,
    @Json(name = "color_hex") val colorHex: String,
    @Json(name = "photo_url") val photoUrl: String? = null,
    @Json(name = "preferred_lang") val preferredLang: String = "en",
    @Json(name = "trust_score") val trustScore: Int = 100,
    @Json(name = "created_at") val createdAt: Instant? = null,
    @Json(name = "rename_required") val renameRequired: Boolean? = null,
)
