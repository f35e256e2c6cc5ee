/*
 * Describes a notification, mapping the JSON keys read_at and created_at to readAt and createdAt;
 * payload and readAt default to null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.time.Instant

@JsonClass(generateAdapter = true)
data class Notification(
    val id: String,
    val kind: String,
    val title: String,
    val body: String,
    val payload: Map<String, Any>? = null,
    @Json(name = "read_at") val readAt: Instant? = null,
    @Json(name = "created_at") val createdAt: Instant,
)
