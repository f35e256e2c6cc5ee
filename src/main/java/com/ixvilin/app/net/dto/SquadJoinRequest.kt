package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

/**
 * Заявка на вступление в отряд.
 */
@JsonClass(generateAdapter = true)
data class SquadJoinRequest(
    val id: String,

    @Json(name = "squad_id")
    val squadId: String,

    @Json(name = "user_id")
    val userId: String? = null,

    val user: User? = null,

    val message: String? = null,

    val status: String,

    @Json(name = "created_at")
    val createdAt: Instant? = null,

    @Json(name = "decided_at")
    val decidedAt: Instant? = null,

    @Json(name = "decided_by")
    val decidedBy: String? = null,

    val squad: Squad? = null,
)
