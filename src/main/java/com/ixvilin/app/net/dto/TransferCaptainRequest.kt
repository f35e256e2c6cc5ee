package com.ixvilin.app.net.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The member who becomes captain.
 */
@JsonClass(generateAdapter = true)
data class TransferCaptainRequest(@Json(name = "user_id") val userId: String)
