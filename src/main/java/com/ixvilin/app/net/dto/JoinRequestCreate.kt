/*
 * Request body carrying an optional join message that defaults to null.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class JoinRequestCreate(
    val message: String? = null,
)
