package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * The id of the registered push token, used to revoke it later.
 */
@JsonClass(generateAdapter = true)
data class PushTokenResponse(val id: String)
