/*
 * Models a notifications payload: required items, optional next_cursor, and unread_count
 * defaulting to zero.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationsResponse(
    val items: List<Notification>,
    @Json(name = "next_cursor") val nextCursor: String? = null,
    @Json(name = "unread_count") val unreadCount: Int = 0,
)
