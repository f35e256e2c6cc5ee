package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/** One entry in the blocked-users list. */
@JsonClass(generateAdapter = true)
data class BlockedUser(
    @Json(name = "user_id") val userId: String,
    val nickname: String,
    @Json(name = "blocked_at") val blockedAt: Instant? = null,
)
