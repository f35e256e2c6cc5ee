package com.ixvilin.app.net

import com.squareup.moshi.JsonClass

/** The typed server error shape: `{ "error": { "code", "message", "details" } }`. */
@JsonClass(generateAdapter = true)
internal class ErrorBody(
    val code: String?,
    val message: String?,
    val details: Map<String, Any?>?,
)
