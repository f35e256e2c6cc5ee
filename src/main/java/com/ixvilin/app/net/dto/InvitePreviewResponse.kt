/*
 * Parsed invite preview: a required squad plus an optional expiry time read from expires_at.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

@JsonClass(generateAdapter = true)
data class InvitePreviewResponse(
    val squad: InvitePreviewSquad,
    @Json(name = "expires_at") val expiresAt: Instant? = null,
)
