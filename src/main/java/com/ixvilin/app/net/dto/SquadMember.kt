/*
 * Moshi maps this squad membership record from JSON, using @Json to map snake_case keys onto the
 * properties.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * Every property defaults to null, so any key may be missing or null in the input.
 */
@JsonClass(generateAdapter = true)
data class SquadMember(
    @Json(name = "squad_id") val squadId: String? = null,
    @Json(name = "user_id") val userId: String? = null,
    val user: User? = null,
    val role: String? = null,
    @Json(name = "joined_at") val joinedAt: Instant? = null,
    @Json(name = "left_at") val leftAt: Instant? = null,
)
