package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * PATCH me body; nickname defaults to null, and a null field is left out of the JSON.
 */
@JsonClass(generateAdapter = true)
data class UpdateMeRequest(val nickname: String? = null)
