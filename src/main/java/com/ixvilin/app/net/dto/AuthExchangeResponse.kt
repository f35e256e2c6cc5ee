/*
 * Response that pairs a User with the is_new flag; its adapter treats both as required.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthExchangeResponse(
    val user: User,
    @Json(name = "is_new") val isNew: Boolean,
)
