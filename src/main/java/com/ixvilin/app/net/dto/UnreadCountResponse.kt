package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The unread notification count after an update.
 */
@JsonClass(generateAdapter = true)
data class UnreadCountResponse(@Json(name = "unread_count") val unreadCount: Int)
