/*
 * Describes a squad as it arrives in JSON, with snake_case keys mapped through @Json names. Only
 * id and name are required; every other property may be absent and then takes its default, which
 * is null for all of them except memberCap.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

@JsonClass(generateAdapter = true)
public data class Squad(
    val id: String,
    val name: String,
    val tagline: String? = null,
    val doctrine: String? = null,
    @Json(name = "color_hex") val colorHex: String? = null,
    /** Squad captain user id. */
    @Json(name = "captain_user_id") val captainUserId: String? = null,
    @Json(name = "city_id") val cityId: String? = null,
    @Json(name = "member_count") val memberCount: Int? = null,
    @Json(name = "created_at") val createdAt: Instant? = null,
    val tag: String? = null,
    val crest: Crest? = null,
    /** Member cap; defaults to 24. */
    @Json(name = "member_cap") val memberCap: Int = 24,
    @Json(name = "bastion_count") val bastionCount: Int? = null,
    @Json(name = "rename_required") val renameRequired: Boolean? = null,
)
