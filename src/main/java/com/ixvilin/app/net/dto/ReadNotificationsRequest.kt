package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * Mark notifications as read.
 *
 * - [ids]: notification IDs to mark read.
 * - [all]: mark every notification as read.
 */
@JsonClass(generateAdapter = true)
data class ReadNotificationsRequest(
    val ids: List<String>? = null,
    val all: Boolean? = null,
)
