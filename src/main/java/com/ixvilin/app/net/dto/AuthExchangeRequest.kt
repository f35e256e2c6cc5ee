/*
 * Request body serialized by Moshi; preferred_lang falls back to "en" when it is not supplied.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthExchangeRequest(
    val nickname: String,
    @Json(name = "color_hex") val colorHex: String,
    @Json(name = "preferred_lang") val preferredLang: String = "en",
)
