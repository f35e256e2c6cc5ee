/*
 * Holds a squad invite link mapped from snake_case JSON keys; code is the only required property,
 * and every other property defaults to null when its key is absent.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

@JsonClass(generateAdapter = true)
data class InviteLink(
    /**
     * 邀请链路唯一 ID。
     */
    val id: String? = null,
    @Json(name = "squad_id") val squadId: String? = null,
    /**
     * 分享给新成员的邀请码。
     */
    val code: String,
    @Json(name = "created_by") val createdBy: String? = null,
    @Json(name = "created_at") val createdAt: Instant? = null,
    /**
     * 邀请码被使用次数。
     */
    @Json(name = "use_count") val useCount: Int? = null,
)
