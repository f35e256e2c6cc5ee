/*
 * Request body with a required fcm_token and an optional app_version, null by default.
 */
package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushTokenRequest(
    @Json(name = "fcm_token") val fcmToken: String,
    @Json(name = "app_version") val appVersion: String? = null,
)
