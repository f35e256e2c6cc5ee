package com.ixvilin.app.net.dto

import com.squareup.moshi.JsonClass

/**
 * The client reads nothing from it; id is the stored report's id when the server sends one.
 */
@JsonClass(generateAdapter = true)
data class CreateReportResponse(val id: String? = null)
