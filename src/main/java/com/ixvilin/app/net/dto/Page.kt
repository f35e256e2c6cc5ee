package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Only items is required, and a missing next_cursor reads as null.
 */
@JsonClass(generateAdapter = true)
data class Page<T>(
    val items: List<T>,
    @Json(name = "next_cursor") val nextCursor: String? = null,
)
